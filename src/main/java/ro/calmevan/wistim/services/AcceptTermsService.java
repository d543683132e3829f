/*
 * Retrofit endpoint that POSTs an AcceptTermsRequest as a JSON body and returns the raw, undecoded
 * response body asynchronously.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.AcceptTermsRequest;

public interface AcceptTermsService {
    @POST("api/accept-rgpd-status")
    CompletableFuture<ResponseBody> acceptTerms(@Body AcceptTermsRequest request);
}
