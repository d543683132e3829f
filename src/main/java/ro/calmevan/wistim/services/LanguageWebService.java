/*
 * Retrofit endpoint that sets the session language under mobi/. The session travels in the
 * user_sid_ header, and the Void future discards any reply body.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.SetSessionLanguageBody;

public interface LanguageWebService {
    @POST("mobi/authantification/setlang")
    CompletableFuture<Void> setSessionLanguage(@Body SetSessionLanguageBody body, @Header("user_sid_") String userSidCookie);
}
