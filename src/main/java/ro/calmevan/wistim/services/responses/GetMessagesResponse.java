/*
 * Maps the messages array to ChatMessage objects. The getter returns null when the key is missing.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.ChatMessage;

public class GetMessagesResponse {

    @SerializedName("messages")
    private List<ChatMessage> messagesList;

    public List<ChatMessage> getMessagesList() {
        return messagesList;
    }
}
