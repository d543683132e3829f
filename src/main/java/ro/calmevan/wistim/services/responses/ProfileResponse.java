/*
 * Wraps the PatientResponse found under "patient_"; getPatient returns null when the key is
 * missing.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class ProfileResponse {
    @SerializedName("patient_")
    PatientResponse patient;

    public PatientResponse getPatient() {
        return patient;
    }
}
