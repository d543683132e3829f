/*
 * Reads a discussion object, its id and the id of its first message from a response. The int ids
 * stay 0 and the Chat stays null when their keys are absent.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import ro.calmevan.wistim.data_model.Chat;

public class CreateChatResponse {

    @SerializedName("discussion")
    private Chat discussion;

    @SerializedName("message_id")
    private int firstMessageId;

    @SerializedName("id_discussion")
    private int chatId;

    public Chat getDiscussion() {
        return discussion;
    }

    public int getFirstMessageId() {
        return firstMessageId;
    }

    public int getChatId() {
        return chatId;
    }
}
