package ro.calmevan.wistim.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password hashing and the password rule. The server only ever receives the MD5 of a password
 * (login, profile creation, password change), never the password itself.
 */
public class Security {

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits, e.g. "abc" gives
     * "900150983cd24fb0d6963f7d28e17f72". A null text is hashed as the empty string.
     */
    public static String getMD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask gives 0..255, so byte -1 prints "ff"; %02x pads 10 to "0a", always two
                // digits per byte.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The rule shown to the user by string password_invalid_criteria: "The password must be at
     * least 8 characters long and contain at least one letter and one digit."
     */
    public static boolean isPasswordValid(String password) {
        // length counts UTF-16 units, so a character outside the BMP counts as two.
        if (password == null || password.length() < 8) {
            return false;
        }
        boolean hasLetter = false;
        boolean hasDigit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Letters and digits of any script count, e.g. "é"; spaces and symbols are allowed but
            // count as neither.
            if (Character.isLetter(c)) {
                hasLetter = true;
            } else if (Character.isDigit(c)) {
                hasDigit = true;
            }
        }
        return hasLetter && hasDigit;
    }
}
