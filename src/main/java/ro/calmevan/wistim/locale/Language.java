package ro.calmevan.wistim.locale;

/**
 * The languages the app ships texts for. The code is the lower-case ISO 639 code that is saved in
 * the language preferences, used for Locale and sent to the server.
 */
public enum Language {
    ENGLISH("en"),
    /**
     * A new constant is also accepted by fromCode, through values().
     */
    FRENCH("fr");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for a null or unknown code (any other device language), so callers fall back to
     * their own default. The comparison ignores case.
     */
    public static Language fromCode(String code) {
        for (Language language : values()) {
            // equalsIgnoreCase is false for a null argument, so a null code matches nothing and
            // falls through to null.
            if (language.code.equalsIgnoreCase(code)) {
                return language;
            }
        }
        return null;
    }
}
