/*
 * Gson body holding only the session id, under user_sid_.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class IsPasswordChangeRequiredRequest {
    @SerializedName("user_sid_")
    private String userToken;

    public IsPasswordChangeRequiredRequest(String userToken) {
        this.userToken = userToken;
    }
}
