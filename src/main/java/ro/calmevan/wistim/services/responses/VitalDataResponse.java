/*
 * Wraps the VitalData found under "vitals_"; getVitalData returns null when that key is absent.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class VitalDataResponse {
    @SerializedName("vitals_")
    private VitalData vitalData;

    public VitalData getVitalData() {
        return vitalData;
    }
}
