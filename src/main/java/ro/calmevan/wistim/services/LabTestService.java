/*
 * Retrofit endpoint that lists lab tests from only the generic request and decodes the JSON reply
 * into LabTestResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.LabTestResponse;

public interface LabTestService {
    @POST("api/treatment-get-lab-tests")
    CompletableFuture<LabTestResponse> getLabTests(@Body GenericRequest request);
}
