/*
 * Retrofit endpoint that uploads periods as a JSON PeriodsSyncUpRequest and returns the raw,
 * undecoded reply body.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.PeriodsSyncUpRequest;

public interface PeriodsSyncUpService {
    @POST("api/add-period")
    CompletableFuture<ResponseBody> periodSyncUp(@Body PeriodsSyncUpRequest request);
}
