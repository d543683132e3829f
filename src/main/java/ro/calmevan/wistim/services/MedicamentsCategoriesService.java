/*
 * Retrofit endpoint that lists generic medicament categories from the generic request and decodes
 * them into MedicamentsCategoryResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.MedicamentsCategoryResponse;

public interface MedicamentsCategoriesService {
    /**
     * The fixed Content-Type replaces the one the JSON converter would set, while Accept and
     * Accept-Charset ask for a UTF-8 JSON reply.
     */
    @Headers({
            "Accept-Charset: UTF-8",
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("api/treatment-get-generic-medicament-categories")
    CompletableFuture<MedicamentsCategoryResponse> getMedicamentsCategory(@Body GenericRequest request);
}
