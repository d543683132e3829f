/*
 * Retrofit endpoint that sends a new-account request as a JSON POST body and completes its future
 * with the Gson-decoded CreateProfileResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.CreateProfileRequest;
import ro.calmevan.wistim.services.responses.CreateProfileResponse;

public interface CreateProfileService {
    @POST("api/new-account")
    CompletableFuture<CreateProfileResponse> createProfile(@Body CreateProfileRequest request);
}
