/*
 * Holds one chat message to send, with the session id, the discussion id and the id of the last
 * message the caller knows of. Gson serializes all four under the annotated keys.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class SendChatMessageRequest {

    @SerializedName("user_sid_")
    private String userSid;

    @SerializedName("discussion_id")
    private int chatId;

    @SerializedName("last_id")
    private int lastMessageId;

    @SerializedName("message")
    private String message;

    public SendChatMessageRequest(String userSid, int chatId, int lastMessageId, String message) {
        this.userSid = userSid;
        this.chatId = chatId;
        this.lastMessageId = lastMessageId;
        this.message = message;
    }
}
