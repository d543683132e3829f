/*
 * Login body that sends the identifier and the secret, as given, under login_user_ and
 * login_pass_; it carries no session id.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @SerializedName("login_user_")
    private String identifier;
    @SerializedName("login_pass_")
    private String secret;

    public LoginRequest(String identifier, String secret) {
        this.identifier = identifier;
        this.secret = secret;
    }
}
