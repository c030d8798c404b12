/*
 * Standard Base64 codec over the "+/" alphabet with '=' padding. encode can insert a CRLF after
 * every 76 output characters, and decode detects that wrapping by a '\r' at index 76 and skips
 * each such pair.
 */
package engine7.common;

import java.util.Arrays;

public class Base64 {
	public static final char[] BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * Indexed by char code, so decode needs every input character to be below 256; characters
	 * outside the alphabet map to -1.
	 */
	public static final int[] DECODE_TABLE = new int[256];
	
	static {
        Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0, len = BASE64_CHARS.length; i < len; i++)
        	DECODE_TABLE[BASE64_CHARS[i]] = i;
        DECODE_TABLE[61] = 0; // '='
    }

	public static String encode(byte[] data, boolean wrap) {
    	int len = data != null ? data.length : 0;
        if (len == 0) return new String();
        
        int len2 = len / 3 * 3;
        // Four characters for each started 3-byte group: 4 input bytes give 2 groups and 8
        // characters. Wrapping adds 2 bytes per full 76-character line except the last.
        int cnt = (len - 1) / 3 + 1 << 2;
        int dl = cnt + (wrap ? (cnt - 1) / 76 << 1 : 0);
        byte[] dst = new byte[dl];
        
        for (int s = 0, d = 0, cc = 0; s < len2;) {
        	int l = (data[s++] & 0xff) << 16 | (data[s++] & 0xff) << 8 | (data[s++] & 0xff);
            dst[d++] = (byte)BASE64_CHARS[(l >>> 18) & 0x3f];
            dst[d++] = (byte)BASE64_CHARS[(l >>> 12) & 0x3f];
            dst[d++] = (byte)BASE64_CHARS[(l >>> 6) & 0x3f];
            dst[d++] = (byte)BASE64_CHARS[l & 0x3f];
            // 19 groups make 76 characters; the d < dl - 2 test keeps a line break off the very
            // end of the output.
            if (wrap && ++cc == 19 && d < dl - 2) {
                dst[d++] = '\r';
                dst[d++] = '\n';
                cc = 0;
            }
        }
        
        int left = len - len2;
        if (left > 0) {
            // The leftover bytes are packed into 18 bits. For the single byte 0x4D, i = 0x13400,
            // which gives indices 19 and 16, so the output is "TQ==".
            int i = ((data[len2] & 0xff) << 10) | (left == 2 ? ((data[len - 1] & 0xff) << 2) : 0);
            dst[dl - 4] = (byte)BASE64_CHARS[i >> 12];
            dst[dl - 3] = (byte)BASE64_CHARS[(i >>> 6) & 0x3f];
            dst[dl - 2] = left == 2 ? (byte)BASE64_CHARS[i & 0x3f] : (byte)'=';
            dst[dl - 1] = '=';
        }

        return new String(dst);
    }
	
	public static byte[] decode(String src) {
    	int len = src.length();
        if (len == 0) return new byte[0];
        
        int eqs = 0;
        int sl = len - 1;
        
        if (src.charAt(sl) == '=')
			eqs = ((src.charAt(sl - 1) == '=') ? 2 : 1);
		
        // Wrapped input is assumed to use 78-character lines, so cc is the number of CR and LF
        // characters to subtract.
        int cc = len > 76 ? (src.charAt(76) == '\r' ? len / 78 : 0) << 1 : 0;
	    // For "TQ==", (4 * 6) >> 3 = 3, minus 2 pads, gives 1 byte.
	    int dl = ((((len - cc) * 6) >> 3) - eqs);
	    byte[] dst = new byte[dl];
        int len2 = dl / 3 * 3;
	    
	    int d = 0, s = 0;
	    for (int cnt = 0; d < len2;) {
	    	int i = DECODE_TABLE[src.charAt(s++)] << 18 | DECODE_TABLE[src.charAt(s++)] << 12 | DECODE_TABLE[src.charAt(s++)] << 6 | DECODE_TABLE[src.charAt(s++)];
	    	dst[d++] = (byte)(i >> 16);
	    	dst[d++] = (byte)(i >> 8);
	    	dst[d++] = (byte)i;
	        // Skips the CRLF after every 19 groups (76 characters) when wrapping was detected.
	        if (cc > 0 && ++cnt == 19) {
	        	s += 2;
	        	cnt = 0;
	        }
	    }
	    
	    if (d < dl) {
	    	int i = 0;
	    	// Reads only up to the last non-padding character, filling the high 6-bit slots first.
	    	for (int shift = 18; s <= sl - eqs; shift -= 6) {
	    		i |= DECODE_TABLE[src.charAt(s++)] << shift;
	    	}
	    	for (int r = 16; d < dl; r -= 8) {
	    		dst[d++] = (byte)(i >> r);
	    	}
	    }
	    
	    return dst;
	}
}
