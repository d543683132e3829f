package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

/**
 * The session's language under lang_, as a lower-case code such as "en" or "fr"; the session id
 * goes as a header, not in the body.
 */
public class SetSessionLanguageBody {
    @SerializedName("lang_")
    private String langCode;

    /**
     * Sent as given, so the caller must already pass the lower-case code.
     */
    public SetSessionLanguageBody(String langCode) {
        this.langCode = langCode;
    }
}
