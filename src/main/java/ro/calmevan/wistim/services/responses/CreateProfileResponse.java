/*
 * Holds the session id read from user_sid_.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class CreateProfileResponse {

    /**
     * The empty-string default stays when the key is absent, because Gson runs the no-argument
     * constructor before filling fields.
     */
    @SerializedName("user_sid_")
    private String userToken = "";

    public String getUserToken() {
        return userToken;
    }
}
