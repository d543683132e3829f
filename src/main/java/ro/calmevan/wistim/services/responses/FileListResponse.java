/*
 * Maps the exams_ array to ServerMedicalRecordFile objects.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.data_model.ServerMedicalRecordFile;

public class FileListResponse {

    @SerializedName("exams_")
    private List<ServerMedicalRecordFile> files;

    /**
     * Never returns null. A missing key yields a new empty list, which is not stored in the field.
     */
    public List<ServerMedicalRecordFile> getFiles() {
        return files == null ? new ArrayList<ServerMedicalRecordFile>() : files;
    }
}
