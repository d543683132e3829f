/*
 * Maps the doctors_ array to Doctor objects. The getter returns null when the key is missing.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.Doctor;

public class DoctorsResponse {

    @SerializedName("doctors_")
    private List<Doctor> doctors;

    public List<Doctor> getDoctors() {
        return doctors;
    }
}
