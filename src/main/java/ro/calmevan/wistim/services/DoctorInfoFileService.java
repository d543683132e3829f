/*
 * Retrofit endpoint that fetches doctor document entries; it needs only the generic request and
 * parses the JSON reply into DoctorInfoFileResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.DoctorInfoFileResponse;

public interface DoctorInfoFileService {
    @POST("api/fiche/medicdocument")
    CompletableFuture<DoctorInfoFileResponse> getDoctorInfoFiles(@Body GenericRequest request);
}
