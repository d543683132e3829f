/*
 * Gson body that carries the current password value under _mdp_current next to the new one under
 * _mdp; ChangePasswordRequest sends only the new one.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class ChangePasswordVerificationRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("_mdp_current")
    private String currentPasswordHash;
    @SerializedName("_mdp")
    private String newPasswordHash;

    /**
     * The arguments come in the order current, then new; the order of the assignments inside has
     * no effect.
     */
    public ChangePasswordVerificationRequest(String userToken, String currentPasswordHash, String newPasswordHash) {
        this.userToken = userToken;
        this.newPasswordHash = newPasswordHash;
        this.currentPasswordHash = currentPasswordHash;
    }
}
