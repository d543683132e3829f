/*
 * Wraps the session id and an Account built from the given Profile when the request is
 * constructed. Gson nests that Account under account_.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import ro.calmevan.wistim.data_model.Profile;

public class UpdateProfileRequest {

    @SerializedName("user_sid_")
    private String userToken;

    @SerializedName("account_")
    private Account account;

    public UpdateProfileRequest(String userToken, Profile profile) {
        this.userToken = userToken;
        this.account = new Account(profile);
    }
}
