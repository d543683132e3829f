package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Registers this device's push token for the session given in the header; the platform tells the
 * server which push service the token belongs to, always "android" from this app.
 */
public class RegisterForPushRequest {
    @SerializedName("push_token_")
    private String pushToken;
    /**
     * Set by the field initializer, so every instance carries it without a constructor argument.
     */
    @SerializedName("platform_")
    private String platform = "android";

    public RegisterForPushRequest(String pushToken) {
        this.pushToken = pushToken;
    }
}
