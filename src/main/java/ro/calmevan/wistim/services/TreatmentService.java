/*
 * Declares the Retrofit call that POSTs a TreatmentRequestV3 as the JSON body and completes
 * asynchronously with the parsed TreatmentResponseV3.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.TreatmentRequestV3;
import ro.calmevan.wistim.services.responses.TreatmentResponseV3;

public interface TreatmentService {
    @POST("api/index/treatment-get-medicamentsv3")
    CompletableFuture<TreatmentResponseV3> getTreatmentV3(@Body TreatmentRequestV3 data);
}
