/*
 * Retrofit endpoints that register and unregister push notifications at mobi/notification. Both
 * name the session in the user_sid_ header and ignore reply bodies.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Header;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.RegisterForPushRequest;

public interface NotificationService {
    @POST("mobi/notification")
    CompletableFuture<Void> register(@Header("user_sid_") String userSidCookie, @Body RegisterForPushRequest pushRequest);

    /**
     * Needs no body; the header alone identifies which session to unregister.
     */
    @DELETE("mobi/notification")
    CompletableFuture<Void> unRegister(@Header("user_sid_") String userSidCookie);
}
