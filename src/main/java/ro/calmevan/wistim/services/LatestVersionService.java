/*
 * Retrofit endpoint that asks for the latest version with a GET that has no body and decodes it as
 * VersionResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.GET;

import ro.calmevan.wistim.services.responses.VersionResponse;

public interface LatestVersionService {
    @GET("api/lastversion")
    CompletableFuture<VersionResponse> getLatestVersion();
}
