/*
 * Holds the session id that Gson reads from user_sid_. It is null if the key is absent.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("user_sid_")
    private String sid;

    public String getSid() {
        return sid;
    }
}
