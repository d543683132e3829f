/*
 * Gson body carrying only an email address, under the mail_ key, with no session id.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class CheckMailRequest {
    @SerializedName("mail_")
    String emailAddress;

    public CheckMailRequest(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
