package com.zenravio.kb.s80;

public final class R {
    private R() {}

    public static final class anim {
        public static int logoani=0x7f01001e;

        private anim() {}
    }
    public static final class color {
        public static int black=0x7f050021;
        public static int purple_200=0x7f050104;
        public static int purple_500=0x7f050105;
        public static int purple_700=0x7f050106;
        public static int teal_200=0x7f050121;
        public static int teal_700=0x7f050122;
        public static int white=0x7f05014a;

        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background=0x7f0700b6;
        public static int ic_launcher_foreground=0x7f0700b7;
        public static int ic_menu_close_clear_cancel=0x7f0700b8;
        public static int splash_h=0x7f07017e;

        private drawable() {}
    }
    public static final class id {
        public static int fab=0x7f080123;
        public static int img_loading=0x7f0801b9;

        private id() {}
    }
    public static final class layout {
        public static int floating_action_button=0x7f0b0037;
        public static int game_view_loading=0x7f0b0038;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0c0009;

        private mipmap() {}
    }
    public static final class string {
        public static int agent=0x7f0e0038;
        public static int app_info_card=0x7f0e004a;
        public static int app_info_exit=0x7f0e004b;
        public static int app_info_n=0x7f0e004c;
        public static int app_info_y=0x7f0e004d;
        public static int app_name_cn=0x7f0e004e;
        public static int app_name_en=0x7f0e004f;
        public static int autologin_loading=0x7f0e0054;
        public static int channel=0x7f0e005e;
        public static int globalvar=0x7f0e0077;
        public static int package_app=0x7f0e00bd;
        public static int package_name=0x7f0e00be;
        public static int panda0_net_errorX=0x7f0e00bf;
        public static int panda0_web_loading=0x7f0e00c0;
        public static int sdk_name=0x7f0e00f8;

        private string() {}
    }
    public static final class style {
        public static int Theme_Dialog2=0x7f0f01ab;
        public static int Theme_S80=0x7f0f01dd;
        public static int panda0_web_dialog=0x7f0f02e4;

        private style() {}
    }
    public static final class xml {
        public static int backup_rules=0x7f110000;
        public static int data_extraction_rules=0x7f110001;

        private xml() {}
    }
}
