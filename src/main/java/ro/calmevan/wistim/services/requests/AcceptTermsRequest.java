/*
 * Gson body pairing the session id with three consent flags. They are serialized under the same
 * _cgu, _pc and _rgpd keys that CreateProfileRequest uses for its consent flags.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class AcceptTermsRequest {
    @SerializedName("user_sid_")
    private String userSid;
    @SerializedName("_cgu")
    private boolean termsAndConditions;
    @SerializedName("_pc")
    private boolean newsletter;
    @SerializedName("_rgpd")
    private boolean rgpd;

    public AcceptTermsRequest(String userSid, boolean termsAndConditions, boolean newsletter, boolean rgpd) {
        this.userSid = userSid;
        this.termsAndConditions = termsAndConditions;
        this.newsletter = newsletter;
        this.rgpd = rgpd;
    }
}
