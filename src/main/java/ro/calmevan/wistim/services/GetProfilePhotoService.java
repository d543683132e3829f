/*
 * Retrofit endpoint that posts a photo request and returns the raw response body, because image
 * bytes do not pass through Gson.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GetProfilePhotoRequest;

public interface GetProfilePhotoService {
    @POST("api/get-image")
    CompletableFuture<ResponseBody> getProfilePhoto(@Body GetProfilePhotoRequest request);
}
