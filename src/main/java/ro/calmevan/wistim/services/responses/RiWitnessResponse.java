/*
 * Reads the boolean "status" key; a missing key leaves it false.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class RiWitnessResponse {

    @SerializedName("status")
    private boolean isRiWitness;

    public boolean isRiWitness() {
        return isRiWitness;
    }
}
