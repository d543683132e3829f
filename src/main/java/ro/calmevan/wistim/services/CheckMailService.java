/*
 * Retrofit endpoint that posts a CheckMailRequest under api/index and decodes the JSON reply into
 * CheckMailResponse asynchronously.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.CheckMailRequest;
import ro.calmevan.wistim.services.responses.CheckMailResponse;

public interface CheckMailService {
    @POST("api/index/check-mail")
    CompletableFuture<CheckMailResponse> checkMail(@Body CheckMailRequest request);
}
