/*
 * Public fields Gson fills from a doctor-selection reply: the Doctor, the selected centre id and
 * the raw server time string.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import ro.calmevan.wistim.data_model.Doctor;

public class SelectDoctorResponse {
    @SerializedName("doctor_")
    public Doctor doctor;

    /**
     * Boxed Long, so a missing id stays null instead of 0.
     */
    @SerializedName("_selected_centre_id")
    public Long selectedCenterId;

    @SerializedName("server_time_")
    public String serverTime;
}
