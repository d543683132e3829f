/*
 * Retrofit endpoints that read the user's data from only the generic request. One returns profile
 * details and the other returns vital data, each decoded by Gson into its own response type.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.ProfileResponse;
import ro.calmevan.wistim.services.responses.VitalDataResponse;

public interface GetProfileService {
    @POST("api/get-user-details")
    CompletableFuture<ProfileResponse> getProfile(@Body GenericRequest request);

    @POST("api/dossier-get-vital-data")
    CompletableFuture<VitalDataResponse> getVitalData(@Body GenericRequest request);
}
