package com.zenravio.sdk.utils;

import java.security.MessageDigest;

/**
 * Signs requests: MD5 of the UTF-8 text as 32 lower-case hex digits.
 */
public class MD5Util {
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
