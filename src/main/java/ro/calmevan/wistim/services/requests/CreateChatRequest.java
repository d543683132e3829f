/*
 * Gson body that opens a chat: the session id, the category id and the first message text,
 * serialized under user_sid_, id_cat and message.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class CreateChatRequest {
    @SerializedName("user_sid_")
    private String userSid;
    @SerializedName("id_cat")
    private int categoryId;
    @SerializedName("message")
    private String messageText;

    public CreateChatRequest(String userSid, int categoryId, String messageText) {
        this.userSid = userSid;
        this.categoryId = categoryId;
        this.messageText = messageText;
    }
}
