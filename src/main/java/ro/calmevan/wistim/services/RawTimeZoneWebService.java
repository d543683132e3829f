/*
 * Retrofit endpoint that sets the time zone under mobi/, with the session in the user_sid_ header;
 * the Void future ignores the reply.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.SetTimeZoneBody;

public interface RawTimeZoneWebService {
    @POST("mobi/authantification/set-time-zone")
    CompletableFuture<Void> setTimeZone(@Body SetTimeZoneBody body, @Header("user_sid_") String sessionCookie);
}
