/*
 * Retrofit endpoint that fetches the info file list with a GET that has no body and decodes the
 * reply into InfoFilesResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.GET;

import ro.calmevan.wistim.services.responses.InfoFilesResponse;

public interface InfoFilesService {
    @GET("api/fiche/ficheinfov2")
    CompletableFuture<InfoFilesResponse> getInfoFiles();
}
