/*
 * Retrofit endpoint that fetches stimulations from the generic request and decodes the reply into
 * StimulationsResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.StimulationsResponse;

public interface StimulationsService {
    @POST("api/treatment-get-tdb")
    CompletableFuture<StimulationsResponse> getStimulations(@Body GenericRequest request);
}
