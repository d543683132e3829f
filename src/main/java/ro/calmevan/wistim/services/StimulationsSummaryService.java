/*
 * Retrofit endpoint that posts a raw String and receives a String, both handled as text by the
 * scalars converter. The leading slash resolves the path from the host root instead of the base
 * URL's path.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface StimulationsSummaryService {
    @Headers({
            "Accept-Charset: UTF-8",
            "Accept: text/html",
            "Content-Type: text/html"
    })
    @POST("/history/mobileshow")
    CompletableFuture<String> getStimulationSummary(@Body String request);
}
