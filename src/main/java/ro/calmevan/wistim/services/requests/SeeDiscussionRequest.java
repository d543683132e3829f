/*
 * Carries a user session id, a discussion id and a last date-time string. Gson writes them under
 * the JSON keys in the annotations, and the date-time text is sent exactly as the caller passed
 * it.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class SeeDiscussionRequest {

    @SerializedName("user_sid_")
    private String userSid;

    @SerializedName("discussion_id")
    private int chatId;

    @SerializedName("last_datetime")
    private String lastTimeDate;

    public SeeDiscussionRequest(String userSid, int chatId, String lastTimeDate) {
        this.userSid = userSid;
        this.chatId = chatId;
        this.lastTimeDate = lastTimeDate;
    }
}
