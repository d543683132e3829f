/*
 * Retrofit call that POSTs a ValidateTreatmentRequest body and returns the server's raw
 * ResponseBody in a future, without parsing it.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.ValidateTreatmentRequest;

public interface ValidateTreatmentService {

    @POST("api/validate-treatment")
    CompletableFuture<ResponseBody> validateTreatment(@Body ValidateTreatmentRequest data);
}
