/*
 * Carries the session id and a language string, which Gson writes as user_sid_ and lang_.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class TreatmentRequestV3 {

    @SerializedName("user_sid_")
    private String userSid;

    @SerializedName("lang_")
    private String currentLanguage;

    public TreatmentRequestV3(String userSid, String currentLanguage) {
        this.userSid = userSid;
        this.currentLanguage = currentLanguage;
    }
}
