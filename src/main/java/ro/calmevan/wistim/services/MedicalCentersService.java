/*
 * Retrofit endpoint that lists centres from only the generic request and has Gson decode the reply
 * into MedicalCentersResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.MedicalCentersResponse;

public interface MedicalCentersService {
    @POST("api/get-centre")
    CompletableFuture<MedicalCentersResponse> getCenters(@Body GenericRequest request);
}
