/*
 * Retrofit endpoint that downloads stored periods from the generic request and decodes them into
 * PeriodSyncDownResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.PeriodSyncDownResponse;

public interface PeriodsSyncDownService {
    @POST("api/treatment-get-period")
    CompletableFuture<PeriodSyncDownResponse> periodSyncDown(@Body GenericRequest request);
}
