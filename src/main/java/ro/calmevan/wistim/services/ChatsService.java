/*
 * Retrofit endpoints for chat: listing topic categories, FAQ entries and discussions, checking
 * whether chat is active, opening, reading, messaging in and deleting discussions. Every call is a
 * POST with a JSON body. Each returns a CompletableFuture that Gson completes with the matching
 * response type. Calls that need no specific input share GenericRequest.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.ChatsListRequest;
import ro.calmevan.wistim.services.requests.CreateChatRequest;
import ro.calmevan.wistim.services.requests.DeleteChatRequest;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.requests.GetMessagesRequest;
import ro.calmevan.wistim.services.requests.SeeDiscussionRequest;
import ro.calmevan.wistim.services.requests.SendChatMessageRequest;
import ro.calmevan.wistim.services.responses.CategoriesResponse;
import ro.calmevan.wistim.services.responses.ChatsListResponse;
import ro.calmevan.wistim.services.responses.CheckChatAvailabilityResponse;
import ro.calmevan.wistim.services.responses.CreateChatResponse;
import ro.calmevan.wistim.services.responses.DeleteChatResponse;
import ro.calmevan.wistim.services.responses.FAQResponse;
import ro.calmevan.wistim.services.responses.GetMessagesResponse;
import ro.calmevan.wistim.services.responses.SeeDiscussionResponse;
import ro.calmevan.wistim.services.responses.SendChatMessageResponse;

public interface ChatsService {
    @POST("api/chat/send-message")
    CompletableFuture<SendChatMessageResponse> sendMessage(@Body SendChatMessageRequest request);

    /**
     * Needs only the generic request; the categories arrive as CategoriesResponse from the
     * get-sujets path.
     */
    @POST("api/chat/get-sujets")
    CompletableFuture<CategoriesResponse> getCategoriesList(@Body GenericRequest request);

    @POST("api/chat/get-discussions")
    CompletableFuture<ChatsListResponse> getChatsList(@Body ChatsListRequest request);

    /**
     * Marks or opens one discussion through its own request and response types, separate from
     * fetching that discussion's messages.
     */
    @POST("api/chat/see-discussion")
    CompletableFuture<SeeDiscussionResponse> seeDiscusssion(@Body SeeDiscussionRequest request);

    @POST("api/chat/start-discussion")
    CompletableFuture<CreateChatResponse> createChat (@Body CreateChatRequest request);

    @POST("api/chat/get-questions")
    CompletableFuture<FAQResponse> getFAQList(@Body GenericRequest request);

    /**
     * Posts only the generic request to chat-is-active; the answer is decoded into
     * CheckChatAvailabilityResponse.
     */
    @POST("api/chat/chat-is-active")
    CompletableFuture<CheckChatAvailabilityResponse> checkChatAvailability(@Body GenericRequest genericRequest);

    /**
     * Fetches the messages of a discussion chosen by GetMessagesRequest; see-discussion is a
     * separate call.
     */
    @POST("api/chat/get-messages")
    CompletableFuture<GetMessagesResponse> getMessagesList(@Body GetMessagesRequest getMessagesRequest);

    /**
     * Deletion goes through a POST here, not an HTTP DELETE, and the outcome is decoded into
     * DeleteChatResponse.
     */
    @POST("api/chat/delete-discussion")
    CompletableFuture<DeleteChatResponse> deleteChat(@Body DeleteChatRequest request);
}
