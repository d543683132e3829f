/*
 * Gson body asking for a chat's messages by discussion id. The seen value is passed through as an
 * int without being interpreted here.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class GetMessagesRequest {
    @SerializedName("user_sid_")
    private String userSid;
    @SerializedName("discussion_id")
    private int chatId;
    @SerializedName("seen")
    private int seen;

    public GetMessagesRequest(String userSid, int chatId, int seen) {
        this.userSid = userSid;
        this.chatId = chatId;
        this.seen = seen;
    }
}
