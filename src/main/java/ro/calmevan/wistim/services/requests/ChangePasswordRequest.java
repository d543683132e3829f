/*
 * Gson body with the session id and the new password value under _mdp, the same key
 * CreateProfileRequest uses for the account secret.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class ChangePasswordRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("_mdp")
    private String newPasswordHash;

    public ChangePasswordRequest(String userToken, String newPasswordHash) {
        this.userToken = userToken;
        this.newPasswordHash = newPasswordHash;
    }
}
