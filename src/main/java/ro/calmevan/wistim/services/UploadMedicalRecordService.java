/*
 * Retrofit multipart upload for a medical-record file. Each PartMap entry becomes a form part
 * named by its key, the file part carries its own name and filename, and the reply is parsed into
 * an UploadFileResponse.
 */
package ro.calmevan.wistim.services;

import java.util.Map;

import java9.util.concurrent.CompletableFuture;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

import ro.calmevan.wistim.services.responses.UploadFileResponse;

public interface UploadMedicalRecordService {
    @Multipart
    @POST("api/classeur-upload-file")
    CompletableFuture<UploadFileResponse> uploadMedicalRecord(@PartMap Map<String, RequestBody> params,
                                                              @Part MultipartBody.Part file);
}
