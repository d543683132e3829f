/*
 * Retrofit endpoint that posts a SeeTreatmentRequest and returns the raw, undecoded response body.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.SeeTreatmentRequest;

public interface SeeTreatmentService {
    @POST("api/seen-treatment")
    CompletableFuture<ResponseBody> seeTreatment(@Body SeeTreatmentRequest request);
}
