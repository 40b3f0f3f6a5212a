/*
 * Encodes bytes to Base64 text using the standard alphabet with '+' and '/', padding with '=' and
 * adding no line breaks. The encode and decode lookup tables are filled once in a static
 * initializer.
 */
package util.security;

public class Base64 {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static char[] ENCODE_TABLE = new char[64];
    private static byte[] DECODE_TABLE = new byte[128];

    static {
        int i;
        char c;
        int idx = 0;
        for (c = 'A'; c <= 'Z'; c = (char) (c + 1)) ENCODE_TABLE[idx++] = c;
        for (c = 'a'; c <= 'z'; c = (char) (c + 1)) ENCODE_TABLE[idx++] = c;
        for (c = '0'; c <= '9'; c = (char) (c + 1)) ENCODE_TABLE[idx++] = c;
        ENCODE_TABLE[idx++] = '+';
        ENCODE_TABLE[idx++] = '/';
        // Every ASCII code starts as -1, so characters outside the alphabet stay marked as
        // invalid.
        for (i = 0; i < DECODE_TABLE.length; i++) DECODE_TABLE[i] = -1;
        // Maps each alphabet character back to its 6-bit value, e.g. 'A' to 0 and '/' to 63.
        for (i = 0; i < 64; i++) DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
    }

    public static char[] encode(byte[] buf, int offset, int length) {
        // The number of output characters that carry data, ceil(4 * length / 3); e.g. length 4
        // gives (16 + 2) / 3 = 6.
        int need = ((length << 2) + 2) / 3;
        // The output is rounded up to whole 4-character groups; length 4 gives 2 groups, or 8
        // characters, of which the last two become '='.
        char[] enc = new char[((length + 2) / 3) << 2];
        int size = 0;
        int b0, b1, b2;
        for (int i = offset, end = offset + length; i < end; ) {
            b0 = buf[i++] & 0xff;
            // Bytes past the end of the input read as 0, so the bits of a short final group are
            // zero-filled.
            b1 = (i < end) ? buf[i++] & 0xff : 0;
            b2 = (i < end) ? buf[i++] & 0xff : 0;
            enc[size++] = ENCODE_TABLE[(b0 >>> 2)];
            enc[size++] = ENCODE_TABLE[((b0 & 0x3) << 4) | (b1 >>> 4)];
            // Positions at or beyond need get '=' instead of a table character.
            enc[size] = (size < need) ? ENCODE_TABLE[((b1 & 0xf) << 2) | (b2 >>> 6)] : '=';
            size++;
            enc[size] = (size < need) ? ENCODE_TABLE[b2 & 0x3f] : '=';
            size++;
        }
        return enc;
    }

    public static char[] encode(byte[] plainBytes) {
        return encode(plainBytes, 0, plainBytes.length);
    }

    public static String encodeString(String plainString) {
        // getBytes uses the platform default charset, so the output for non-ASCII text can differ
        // between platforms.
        return new String(encode(plainString.getBytes()));
    }
}
