/*
 * Retrofit endpoint that posts a BhcgResultRequest as JSON; the raw ResponseBody comes back
 * undecoded, and the caller checks its content.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.BhcgResultRequest;

public interface BhcgResultsService {
    @POST("api/user-bhcg")
    CompletableFuture<ResponseBody> sendBhcgResult(@Body BhcgResultRequest request);
}
