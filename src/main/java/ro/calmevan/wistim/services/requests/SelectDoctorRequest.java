/*
 * Pairs the user session id with a chosen doctor id and center id. Gson writes them under
 * user_sid_, doctor_id_ and centre_id_.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class SelectDoctorRequest {

    @SerializedName("user_sid_")
    private String userToken;

    @SerializedName("doctor_id_")
    private long doctorId;

    @SerializedName("centre_id_")
    private long centerId;

    public SelectDoctorRequest(String userToken, long doctorId, long centerId) {
        this.userToken = userToken;
        this.doctorId = doctorId;
        this.centerId = centerId;
    }
}
