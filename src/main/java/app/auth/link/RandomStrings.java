/*
 * Builds a string of the requested length by drawing each character separately, with
 * DigestUtils.secureRandom, at an index below 62 into DigestUtils.HEX_DIGITS.
 */
package app.auth.link;

import util.security.DigestUtils;

/** Random letters and digits, for ids such as an e-mail link's session id. */
public final class RandomStrings {

    private RandomStrings() {
    }

    public static String generate(int length) {
        // A length of 0 gives an empty string; a negative length makes this constructor throw.
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // the first 62 of HEX_DIGITS are 0-9, A-Z and a-z
            out.append(DigestUtils.HEX_DIGITS[DigestUtils.secureRandom.nextInt(62)]);
        }
        return out.toString();
    }
}
