/*
 * Maps the messages_ array to Message objects. The getter returns null when the key is missing.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.Message;

public class MessageResponse {

    @SerializedName("messages_")
    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}
