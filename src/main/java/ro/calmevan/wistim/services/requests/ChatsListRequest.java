/*
 * Chat list query body that can be built only through its Builder, because the constructor is
 * private. The Builder constructor requires the session id, and the chat and category ids are
 * optional.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class ChatsListRequest {
    @SerializedName("user_sid_")
    private String userSid;
    @SerializedName("discussion_id")
    private int chatId;
    @SerializedName("id_cat")
    private int categoryId;

    private ChatsListRequest() {
    }

    public static class Builder {
        private String userSid;
        /**
         * Ids left unset stay at the int default of 0 and are still serialized, because Gson
         * writes primitive fields even when they are zero.
         */
        private int chatId, categoryId;

        public Builder(String userSid) {
            this.userSid = userSid;
        }

        public Builder withChatId(int chatId) {
            this.chatId = chatId;
            return this;
        }

        public Builder withCategoryId(int categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        /**
         * Each build call returns a new request, so one Builder can produce several requests with
         * the same settings.
         */
        public ChatsListRequest build() {
            ChatsListRequest chatsListRequest = new ChatsListRequest();
            chatsListRequest.chatId = this.chatId;
            chatsListRequest.categoryId = this.categoryId;
            chatsListRequest.userSid = this.userSid;
            return chatsListRequest;
        }
    }
}
