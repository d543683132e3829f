/*
 * Reads a doctor object and two boxed center ids, a selected one and a pending one, from a
 * response. The center getters unbox those ids to long.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import ro.calmevan.wistim.data_model.Doctor;

public class HasDoctorResponse {

    @SerializedName("doctor_")
    private Doctor doctor;

    @SerializedName("_selected_centre_id")
    private Long selectedCenterId;

    @SerializedName("pending_center_id")
    private Long pendingCenterId;

    public Doctor getDoctor() {
        return doctor;
    }

    /**
     * Returns null when the response had no doctor; otherwise it returns that doctor's id.
     */
    public Long getDoctorId() {
        if(doctor != null) {
            return doctor.getId();
        }

        return null;
    }

    /**
     * Use only when _selected_centre_id was present: unboxing a null Long throws
     * NullPointerException.
     */
    public long getSelectedCenterId() {
        return selectedCenterId;
    }

    /**
     * The same unboxing precondition applies to pending_center_id.
     */
    public long getPendingCenterId() {
        return pendingCenterId;
    }
}
