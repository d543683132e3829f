package ro.calmevan.wistim.utils;

/**
 * A dotted numeric version such as "3.6.1", compared part by part as numbers, so "3.10" is newer
 * than "3.9".
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    /**
     * Each dot-separated part is read from its leading digits; a part with none (or a null or
     * empty string) counts as 0, so a malformed server value never throws.
     */
    public Version(String version) {
        // "3.6.1" gives parts 3, 6 and 1; an empty string splits into one empty token and so gives
        // a single 0.
        String[] tokens = version == null ? new String[0] : version.trim().split("\\.");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i].trim();
            int end = 0;
            // At most 9 digits are read, so parseInt never overflows: 999999999 is below
            // 2147483647.
            while (end < token.length() && end < 9 && Character.isDigit(token.charAt(end))) {
                end++;
            }
            // "6-beta" reads as 6 and "rc1" as 0.
            parts[i] = end == 0 ? 0 : Integer.parseInt(token.substring(0, end));
        }
    }

    /**
     * Missing trailing parts count as 0, so "3.6" equals "3.6.0". Positive when this version is
     * newer than the other.
     */
    @Override
    public int compareTo(Version other) {
        // other must not be null.
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }
}
