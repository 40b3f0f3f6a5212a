/*
 * Converts bytes to lowercase hex, and AES-encrypts a string under a key taken from a text key,
 * returning the ciphertext as hex.
 */
package util.security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    public static String toHex(byte[] buf) {
        StringBuffer strBuf = new StringBuffer(buf.length * 2);
        for (int i = 0; i < buf.length; i++) {
            // Values below 0x10 get a leading zero so every byte takes exactly two characters,
            // e.g. 0x0A becomes "0a".
            if (((int) buf[i] & 0xff) < 0x10)
                strBuf.append("0");
            strBuf.append(Long.toString((int) buf[i] & 0xff, 16));
        }
        return strBuf.toString();
    }

    // The key is cut or padded with spaces to 16 characters; the result is hex encoded.
    public static String encryptAes(String data, String masterKey) throws Exception {
        StringBuffer fillZero = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            // Example: key "abc" becomes "abc" followed by 13 spaces, and a 20-character key keeps
            // only its first 16.
            if (masterKey.length() > i)
                fillZero.append(masterKey.substring(i, i+1));
            else
                fillZero.append(" ");
        }

        // getBytes uses the default charset; 16 ASCII characters give a 16-byte AES-128 key, but
        // non-ASCII characters can give more bytes and a key length that cipher.init rejects.
        SecretKeySpec skeySpec = new SecretKeySpec(fillZero.toString().getBytes(), "AES");

        // ECB mode uses no IV, and PKCS5 padding rounds the input up to the next multiple of 16
        // bytes, e.g. 5 bytes of data give 16 bytes, or 32 hex characters.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        byte[] encrypted = cipher.doFinal(data.getBytes());
        return toHex(encrypted);
    }
}
