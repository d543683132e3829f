/*
 * Retrofit endpoint that posts a MarkMessageAsReadRequest under api/index; only the raw, undecoded
 * response body comes back.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.MarkMessageAsReadRequest;

public interface MarkMessageAsReadService {
    @POST("api/index/msg-seen")
    CompletableFuture<ResponseBody> markMessageAsRead(@Body MarkMessageAsReadRequest request);
}
