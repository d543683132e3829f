/*
 * Retrofit endpoints about doctors. One lists doctors for a DoctorsRequest; the other asks whether
 * a doctor is an ri-witness. Both POST JSON and decode typed replies.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.DoctorsRequest;
import ro.calmevan.wistim.services.requests.RiWitnessRequest;
import ro.calmevan.wistim.services.responses.DoctorsResponse;
import ro.calmevan.wistim.services.responses.RiWitnessResponse;

public interface DoctorsService {
    @POST("api/get-doctors")
    CompletableFuture<DoctorsResponse> getDoctors(@Body DoctorsRequest request);

    /**
     * Lives under api/index, while get-doctors sits at the api root.
     */
    @POST("api/index/is-ri-witness")
    CompletableFuture<RiWitnessResponse> isDoctorRiWitness(@Body RiWitnessRequest request);
}
