/*
 * Retrofit call that POSTs an UpdateProfileRequest body. The future yields the raw ResponseBody,
 * left unparsed for the caller to read.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.UpdateProfileRequest;

public interface UpdateProfileService {
    @POST("api/update-profile")
    CompletableFuture<ResponseBody> updateProfile(@Body UpdateProfileRequest data);
}
