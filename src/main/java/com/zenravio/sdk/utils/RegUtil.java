package com.zenravio.sdk.utils;

/**
 * The account and password rules of the registration screens.
 */
public class RegUtil {
    /**
     * 0 for a good account name; 1 when it is not 6 to 20 characters, 2 when it is digits only,
     * 3 when it holds anything but letters, digits and "_".
     */
    public static int pattern_account_multi(String account) {
        if (account.length() < 6 || account.length() > 20) {
            return 1;
        }
        if (account.matches("[0-9]+")) {
            return 2;
        }
        if (!account.matches("[A-Za-z0-9_]+")) {
            return 3;
        }
        return 0;
    }

    /**
     * 6 to 20 letters, digits and the printable ASCII signs.
     */
    public static boolean pattern_pwd(String pwd) {
        return pwd.matches("[\\x21-\\x7E]{6,20}");
    }
}
