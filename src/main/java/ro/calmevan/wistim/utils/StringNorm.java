package ro.calmevan.wistim.utils;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Text folded for searching: the *_normalized columns and the search queries go through the same
 * function, so "Hélène" is found by "helene".
 */
public class StringNorm {

    /**
     * Decomposes accented letters (NFD), drops the combining marks and lower-cases the rest. Null
     * gives "", since the normalized columns are NOT NULL.
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        // NFD splits "é" into "e" plus a combining mark, which \p{M} removes. Letters with no
        // decomposition, such as "ø", stay as they are. Locale.ROOT keeps "I" from becoming a
        // dotless "ı" on Turkish devices.
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
