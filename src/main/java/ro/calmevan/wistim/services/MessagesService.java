/*
 * Retrofit endpoint that fetches the message list from the generic request and decodes it into
 * MessageResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.MessageResponse;

public interface MessagesService {
    /**
     * Fixed headers override the converter's Content-Type and request a UTF-8 JSON reply.
     */
    @Headers({
            "Accept-Charset: UTF-8",
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("api/msg-get-list")
    CompletableFuture<MessageResponse> getMessages(@Body GenericRequest request);
}
