/*
 * Reads the flag password_change_required. A missing key leaves it false.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class IsPasswordChangeRequiredResponse {

    @SerializedName("password_change_required")
    private boolean isRequired;

    public boolean isPasswordChangeRequired() {
        return isRequired;
    }
}
