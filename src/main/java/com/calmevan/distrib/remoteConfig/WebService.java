/*
 * Retrofit GET of api/RemoteConfig under the base server URL, sending apiKey, platform id and
 * version as query parameters.
 */
package com.calmevan.distrib.remoteConfig;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WebService {
    @GET("api/RemoteConfig")
    Call<List<NameValuePair>> get(@Query("apiKey") String apiKey,
                                  @Query("platform") int platform,
                                  @Query("version") String version);
}
