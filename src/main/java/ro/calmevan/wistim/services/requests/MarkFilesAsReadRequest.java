/*
 * Collects the server ids of the given files. The session token is read from WistimApp.connection
 * rather than taken as an argument.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import java9.util.stream.StreamSupport;

import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.MedicalRecordFile;

public class MarkFilesAsReadRequest {
    @SerializedName("user_sid_")
    private String userToken = "";
    @SerializedName("ids_")
    long[] fileIds;

    public MarkFilesAsReadRequest(List<MedicalRecordFile> files) {
        userToken = WistimApp.connection.getToken();
        if (files != null) {
            // Files that are not yet synced are skipped. A null list leaves fileIds null, so Gson
            // omits ids_, while an empty list gives an empty array.
            fileIds = StreamSupport.stream(files)
                    .filter(MedicalRecordFile::isSynced)
                    .mapToLong(MedicalRecordFile::getServerId)
                    .toArray();
        }
    }
}
