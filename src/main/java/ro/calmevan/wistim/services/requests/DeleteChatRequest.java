/*
 * Gson body that names the chat to delete by its discussion id, together with the session id.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class DeleteChatRequest {
    @SerializedName("user_sid_")
    private String userSid;
    @SerializedName("discussion_id")
    private int chatId;

    public DeleteChatRequest(String userSid, int chatId) {
        this.userSid = userSid;
        this.chatId = chatId;
    }
}
