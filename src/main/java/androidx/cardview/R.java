package androidx.cardview;

public final class R {
    private R() {}

    public static final class attr {
        public static int cardBackgroundColor=0x7f030080;
        public static int cardCornerRadius=0x7f030081;
        public static int cardElevation=0x7f030082;
        public static int cardMaxElevation=0x7f030084;
        public static int cardPreventCornerOverlap=0x7f030085;
        public static int cardUseCompatPadding=0x7f030086;
        public static int cardViewStyle=0x7f030087;
        public static int contentPadding=0x7f0300f7;
        public static int contentPaddingBottom=0x7f0300f8;
        public static int contentPaddingLeft=0x7f0300fa;
        public static int contentPaddingRight=0x7f0300fb;
        public static int contentPaddingTop=0x7f0300fd;

        private attr() {}
    }
    public static final class color {
        public static int cardview_dark_background=0x7f05002d;
        public static int cardview_light_background=0x7f05002e;
        public static int cardview_shadow_end_color=0x7f05002f;
        public static int cardview_shadow_start_color=0x7f050030;

        private color() {}
    }
    public static final class dimen {
        public static int cardview_compat_inset_shadow=0x7f060053;
        public static int cardview_default_elevation=0x7f060054;
        public static int cardview_default_radius=0x7f060055;

        private dimen() {}
    }
    public static final class style {
        public static int Base_CardView=0x7f0f0013;
        public static int CardView=0x7f0f00ea;
        public static int CardView_Dark=0x7f0f00eb;
        public static int CardView_Light=0x7f0f00ec;

        private style() {}
    }
    public static final class styleable {
        public static int[] CardView = {
                0x0101013f, 0x01010140, 0x7f030080, 0x7f030081,
                0x7f030082, 0x7f030084, 0x7f030085, 0x7f030086,
                0x7f0300f7, 0x7f0300f8, 0x7f0300fa, 0x7f0300fb,
                0x7f0300fd
        };
        // Indexes of the attributes in the CardView array
        public static int CardView_android_minWidth = 0;
        public static int CardView_android_minHeight = 1;
        public static int CardView_cardBackgroundColor = 2;
        public static int CardView_cardCornerRadius = 3;
        public static int CardView_cardElevation = 4;
        public static int CardView_cardMaxElevation = 5;
        public static int CardView_cardPreventCornerOverlap = 6;
        public static int CardView_cardUseCompatPadding = 7;
        public static int CardView_contentPadding = 8;
        public static int CardView_contentPaddingBottom = 9;
        public static int CardView_contentPaddingLeft = 10;
        public static int CardView_contentPaddingRight = 11;
        public static int CardView_contentPaddingTop = 12;

        private styleable() {}
    }
}
