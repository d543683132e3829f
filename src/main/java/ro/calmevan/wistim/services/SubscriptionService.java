/*
 * Declares one Retrofit call that POSTs a GenericRequest as the JSON body to the subscription path
 * and completes asynchronously with the parsed SubscriptionResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.SubscriptionResponse;

public interface SubscriptionService {
    @POST("api/hipay/get-subscription")
    CompletableFuture<SubscriptionResponse> getSubscription(@Body GenericRequest data);
}
