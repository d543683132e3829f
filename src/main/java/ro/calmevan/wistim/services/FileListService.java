/*
 * Retrofit endpoints for file lists: listing files, counting new files per category, marking files
 * seen and deleting them. The first three are JSON POSTs under api/. Deletion uses a path under
 * mobi/ and passes the session through a header instead of the body.
 */
package ro.calmevan.wistim.services;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;

import ro.calmevan.wistim.services.requests.DeleteFilesBody;
import ro.calmevan.wistim.services.requests.FileListRequest;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.requests.MarkFilesAsReadRequest;
import ro.calmevan.wistim.services.responses.CategoryFileCountResponse;
import ro.calmevan.wistim.services.responses.DeleteFilesResult;
import ro.calmevan.wistim.services.responses.FileListResponse;

public interface FileListService {
    @POST("api/classeur-get-file-lists")
    CompletableFuture<FileListResponse> getFileList(@Body FileListRequest request);

    /**
     * Posts to the categories path; the per-category counts come back in
     * CategoryFileCountResponse.
     */
    @POST("api/classeur-get-categories")
    CompletableFuture<CategoryFileCountResponse> getNewFilesCount(@Body GenericRequest request);

    @POST("api/classeur-see-files")
    CompletableFuture<ResponseBody> markFilesAsSeen(@Body MarkFilesAsReadRequest request);

    /**
     * Retrofit's DELETE annotation rejects a body, so the generic HTTP annotation with hasBody set
     * is used; the user_sid_ header value carries the session.
     */
    @HTTP(method = "DELETE", path = "mobi/classeur", hasBody = true)
    CompletableFuture<DeleteFilesResult> deleteFiles(@Body DeleteFilesBody requestBody, @Header("user_sid_") String userSidCookie);
}
