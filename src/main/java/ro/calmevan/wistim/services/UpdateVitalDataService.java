/*
 * Retrofit call that POSTs an UpdateVitalDataRequest body to the dossier endpoint. The future
 * yields the raw, unparsed ResponseBody.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.UpdateVitalDataRequest;

public interface UpdateVitalDataService {
    @POST("api/dossier-update-vital-data")
    CompletableFuture<ResponseBody> updateVitalData(@Body UpdateVitalDataRequest data);
}
