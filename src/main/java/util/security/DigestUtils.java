/*
 * Hands out independent copies of one MD5 MessageDigest, formats bytes as uppercase hex, and holds
 * one shared SecureRandom. The static initializer ends the process if MD5 is unavailable, so later
 * code can assume the digest exists.
 */
package util.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class DigestUtils {

    public static final char[] HEX_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz./".toCharArray();

    static private MessageDigest md5Digest;
    static {
        try {
            // Kept only as a prototype; callers get clones from getMd5Digest and never use this
            // instance directly.
            md5Digest = MessageDigest.getInstance("MD5");
        }
        catch (Exception e) {
            System.err.println("Fatal error: MD5 digest not supported!");
            System.exit(1);
        }
    }

    public static MessageDigest getMd5Digest() {
        MessageDigest md5;
        try {
            // Cloning gives each caller its own digest state, because a MessageDigest holds state
            // between update and digest calls; if the provider cannot clone, the process exits.
            md5 = (MessageDigest) md5Digest.clone();
        }
        catch (CloneNotSupportedException e) {
            System.err.println("Fatal error: Unable to clone MD5 digest");
            System.exit(1);
            return null; /* Never executed */
        }
        return md5;
    }

    public static String toHexString(byte[] buf) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // The mask is needed because a byte is sign-extended to an int, e.g. 0xAB is -85, >>>
            // 4 gives 0x0FFFFFFA, and & 0x0F keeps 0xA, which prints as 'A'.
            buffer.append(toHexDigit((buf[i] >>> 4) & 0x0F));
            buffer.append(toHexDigit(buf[i] & 0x0F));
        }
        return buffer.toString();
    }

    private static final char toHexDigit(int n) {
        // Callers pass only masked values from 0 to 15, so the final '0' branch is never reached
        // from toHexString.
        if (n >= 0 && n <= 9) return (char) ('0' + n);
        else if (n >= 10 && n <= 15) return (char) ('A' + (n - 10));
        else return '0';
    }
    /**
     * Created once when the class loads and shared by every caller.
     */
    public static Random secureRandom = new SecureRandom();
}
