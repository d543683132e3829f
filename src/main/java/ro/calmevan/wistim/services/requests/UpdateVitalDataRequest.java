/*
 * Converts the given Profile into a VitalData at construction time and pairs it with the session
 * id. Gson nests the result under vitals_.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.services.responses.VitalData;

public class UpdateVitalDataRequest {

    @SerializedName("user_sid_")
    private String userToken;

    @SerializedName("vitals_")
    VitalData vitalData;

    public UpdateVitalDataRequest(String userToken, Profile profile) {
        this.userToken = userToken;
        this.vitalData = new VitalData(profile);
    }
}
