/*
 * Computes the SHA-1 digest of a string and returns it either as 40 lowercase hex characters or as
 * a string built from the raw 20 digest bytes.
 */
package ro.calmevan.wistim.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // Starts with the high nibble; the loop body then reloads the low nibble, so the
            // do-while runs twice per byte. For example, byte 0xAB (-85) yields "a" then "b".
            int halfByte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10))); halfByte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        return SHA1(text, false);
    }

    public static String SHA1(String text, boolean binary) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // The text is encoded as ISO-8859-1 before hashing, so the digest depends on that charset
        // and not on the platform default.
        byte[] bytes = text.getBytes("iso-8859-1");
        md.update(bytes, 0, bytes.length);
        sha1hash = md.digest();
        if (binary) {
            return new String(sha1hash);
        } else {
            return convertToHex(sha1hash);
        }
    }
}
