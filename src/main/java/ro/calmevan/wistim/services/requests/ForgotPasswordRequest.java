/*
 * Gson body holding only the email address, under f_mail_, with no session id.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class ForgotPasswordRequest {
    @SerializedName("f_mail_")
    String email;

    public ForgotPasswordRequest(String email) {
        this.email = email;
    }
}
