/*
 * Retrofit endpoints for password changes. One asks whether the server requires a change and
 * decodes a typed answer; two post the change itself, plainly or with verification, and return raw
 * bodies.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.ChangePasswordRequest;
import ro.calmevan.wistim.services.requests.ChangePasswordVerificationRequest;
import ro.calmevan.wistim.services.requests.IsPasswordChangeRequiredRequest;
import ro.calmevan.wistim.services.responses.IsPasswordChangeRequiredResponse;

public interface ChangePasswordService {
    @POST("api/change-password")
    CompletableFuture<ResponseBody> changePassword(@Body ChangePasswordRequest request);

    /**
     * Sits under api/index, unlike its siblings; Gson parses the reply into
     * IsPasswordChangeRequiredResponse.
     */
    @POST("api/index/is-password-change-required")
    CompletableFuture<IsPasswordChangeRequiredResponse> isPasswordChangeRequired(@Body IsPasswordChangeRequiredRequest request);

    /**
     * Uses its own request type and path; the result is likewise an undecoded body.
     */
    @POST("api/change-password-verify")
    CompletableFuture<ResponseBody> changePasswordWithVerification(@Body ChangePasswordVerificationRequest request);
}
