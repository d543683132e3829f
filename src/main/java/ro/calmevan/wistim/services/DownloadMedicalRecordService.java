/*
 * Retrofit endpoint that requests a stored file by POST and returns the raw ResponseBody, leaving
 * the content undecoded for the caller to read.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.DownloadMedicalRecordRequest;

public interface DownloadMedicalRecordService {
    @POST("api/classeur-get-file")
    CompletableFuture<ResponseBody> downloadMedicalRecord(@Body DownloadMedicalRecordRequest request);
}
