/*
 * Gson body marking one advice entry as read; its id goes out under the rdv_id_ key, together with
 * the session id.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class MarkAdviceAsReadRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("rdv_id_")
    private long adviceId;

    public MarkAdviceAsReadRequest(String userToken, long adviceId) {
        this.userToken = userToken;
        this.adviceId = adviceId;
    }
}
