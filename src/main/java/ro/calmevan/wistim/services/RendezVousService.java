/*
 * Retrofit endpoints that fetch appointments into RendezVousResponse, both through the same path.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.requests.GetRendezVousByIdRequest;
import ro.calmevan.wistim.services.responses.RendezVousResponse;

public interface RendezVousService {
    @POST("api/index/treatment-get-rdvv2")
    CompletableFuture<RendezVousResponse> getRendezVous(@Body GenericRequest request);

    /**
     * Posts to the same path as getRendezVous; only the request body differs, here a
     * GetRendezVousByIdRequest.
     */
    @POST("api/index/treatment-get-rdvv2")
    CompletableFuture<RendezVousResponse> getRendezVousById(@Body GetRendezVousByIdRequest request);
}
