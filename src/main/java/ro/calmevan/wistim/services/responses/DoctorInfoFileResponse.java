/*
 * Maps the documents array of a response to DoctorInfoFile objects. The getter returns null when
 * the key is missing.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.DoctorInfoFile;

public class DoctorInfoFileResponse {

    @SerializedName("documents")
    private List<DoctorInfoFile> doctorInfoFiles;

    public List<DoctorInfoFile> getDoctorInfoFiles() {
        return doctorInfoFiles;
    }
}
