/*
 * Retrofit endpoint that posts a forgot-password request as JSON; the reply comes back as a raw
 * body for the caller to inspect.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.ForgotPasswordRequest;

public interface ForgotPasswordService {
    @POST("api/forgot-password")
    CompletableFuture<ResponseBody> forgotPassword(@Body ForgotPasswordRequest request);
}
