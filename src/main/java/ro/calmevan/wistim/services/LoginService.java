/*
 * Retrofit endpoint that posts a LoginRequest as JSON and completes with the Gson-decoded
 * LoginResponse.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.LoginRequest;
import ro.calmevan.wistim.services.responses.LoginResponse;

public interface LoginService {
    @POST("api/login")
    CompletableFuture<LoginResponse> login(@Body LoginRequest request);
}
