package engine7.common;

import java.security.MessageDigest;

/**
 * Hash and number-length helpers.
 */
public final class Hasher {

    private Hasher() {
    }

    /**
     * @param text text to hash (UTF-8)
     * @return lower-case hex MD5 digest, 32 chars
     */
    public static String hash(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            final StringBuilder sb = new StringBuilder(32);
            for (int idx = 0; idx < digest.length; idx++) {
                sb.append(Character.forDigit((digest[idx] >> 4) & 0xF, 16)).append(Character.forDigit(digest[idx] & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param num number
     * @return printed length of the number, sign included ("-12" is 3)
     */
    public static int lengthOf(int num) {
        return String.valueOf(num).length();
    }
}
