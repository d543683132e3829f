/*
 * Wraps the ChatMessage list under "messages"; the getter hands back that list as is, or null if
 * the key is absent.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.ChatMessage;

public class SendChatMessageResponse {

    @SerializedName("messages")
    private List<ChatMessage> messagesList;

    public List<ChatMessage> getMessagesList(){
        return messagesList;
    }

}
