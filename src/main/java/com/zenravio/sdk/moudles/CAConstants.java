package com.zenravio.sdk.moudles;

import android.content.Context;

/**
 * The SDK's servers, from the string resources of the same names (load), and resources by name.
 */
public class CAConstants {
    public static String[] URL_log_common, URL_log_active, URL_log_create_role, URL_log_login, URL_log_reglogin;
    public static String URL_Realname_gameId, URL_Pay_wxh5_Referer;

    public static void load(Context context) {
        URL_log_common = new String[]{getString(context, "URL_log_common", "string")};
        URL_log_active = new String[]{getString(context, "URL_log_active", "string")};
        URL_log_create_role = new String[]{getString(context, "URL_log_create_role", "string")};
        URL_log_login = new String[]{getString(context, "URL_log_login", "string")};
        URL_log_reglogin = new String[]{getString(context, "URL_log_reglogin", "string")};
        URL_Realname_gameId = getString(context, "URL_Realname_gameId", "string");
        URL_Pay_wxh5_Referer = getString(context, "URL_Pay_wxh5_Referer", "string");
    }

    /**
     * The value of the app's resource of that name and type; null when there is none.
     */
    public static String getString(Context context, String name, String type) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
