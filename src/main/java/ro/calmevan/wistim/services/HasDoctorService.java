/*
 * Retrofit endpoints that check the user's link to a doctor; both post only the generic request.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.HasDoctorResponse;

public interface HasDoctorService {
    @POST("api/has-doctor")
    CompletableFuture<HasDoctorResponse> hasDoctor(@Body GenericRequest request);

    /**
     * Shares HasDoctorResponse with hasDoctor, so callers read both answers the same way.
     */
    @POST("api/medicrequested")
    CompletableFuture<HasDoctorResponse> hasPendingDoctor(@Body GenericRequest request);
}
