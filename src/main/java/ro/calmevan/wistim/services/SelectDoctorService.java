/*
 * Retrofit endpoint that posts a SelectDoctorRequest to the v2 path and decodes the JSON reply
 * into SelectDoctorResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.SelectDoctorRequest;
import ro.calmevan.wistim.services.responses.SelectDoctorResponse;

public interface SelectDoctorService {
    @POST("api/select-doctor-v2")
    CompletableFuture<SelectDoctorResponse> selectDoctor(@Body SelectDoctorRequest request);
}
