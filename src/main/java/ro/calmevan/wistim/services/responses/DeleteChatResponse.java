/*
 * Holds the Chat parsed from the discussion key. The field is public and is also returned by the
 * getter.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import ro.calmevan.wistim.data_model.Chat;

public class DeleteChatResponse {

    @SerializedName("discussion")
    public Chat deletedChat;

    public Chat getDeletedChat() {
        return deletedChat;
    }
}
