/*
 * Turns the integer active_ flag of a response into a boolean.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class CheckChatAvailabilityResponse {

    //0 - inactive; 1 - active;
    @SerializedName("active_")
    private int isActive;

    /**
     * Only the value 1 counts as active. A 0, any other number, or a missing key (which leaves the
     * default 0) all give false.
     */
    public boolean isActive() {
        if(isActive == 1) {
            return true;
        } else {
            return false;
        }

    }
}
