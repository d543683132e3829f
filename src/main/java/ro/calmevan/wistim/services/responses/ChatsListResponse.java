/*
 * Maps the discussions array of a response to Chat objects. The getter returns null when that key
 * is missing.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.Chat;

public class ChatsListResponse {

    @SerializedName("discussions")
    private List<Chat> chatsList;

    public List<Chat> getChatsList() {
        return chatsList;
    }
}
