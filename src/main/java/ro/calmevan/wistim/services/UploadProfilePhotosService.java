/*
 * Three multipart variants of one photo upload endpoint, differing only in which image parts they
 * include, so callers pick the one that matches the photos they have. Each sends the session id as
 * the user_sid_ part. The parts without a name must be MultipartBody.Part values, which carry
 * their own part name and filename.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.MultipartBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UploadProfilePhotosService {
    @Multipart
    @POST("api/upload-photo")
    CompletableFuture<Void> uploadPatientAndConjointPhotos(@Part("user_sid_") String userSid,
                                                           @Part MultipartBody.Part patientFile,
                                                           @Part MultipartBody.Part conjointFile);
    @Multipart
    @POST("api/upload-photo")
    CompletableFuture<Void> uploadConjointPhoto(@Part("user_sid_") String userSid,
                                                @Part MultipartBody.Part conjointFile);
    @Multipart
    @POST("api/upload-photo")
    CompletableFuture<Void> uploadPatientPhoto(@Part("user_sid_") String userSid,
                                               @Part MultipartBody.Part patientFile);
}
