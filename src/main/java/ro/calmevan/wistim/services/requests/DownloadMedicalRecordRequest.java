/*
 * Download request whose file id is nested in a one-entry map, so the JSON has a classeur_ object
 * holding _file_id.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import ro.calmevan.wistim.data_model.MedicalRecordFile;

public class DownloadMedicalRecordRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("classeur_")
    private Map<String, Long> fileId;

    public DownloadMedicalRecordRequest(String userToken, MedicalRecordFile medicalRecordFile) {
        this.userToken = userToken;
        fileId = new HashMap<>();
        // Only the file's server id is read from the record; nothing else from it is sent.
        fileId.put("_file_id", medicalRecordFile.getServerId());
    }
}
