/*
 * Maps the boolean status of a response onto the Status enum.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class CheckMailResponse {

    public enum Status {Valid, InUse}

    @SerializedName("status")
    private boolean boolStatus;

    /**
     * true maps to Valid. false, including a missing status key, maps to InUse.
     */
    public Status getStatus() {
        return boolStatus ? Status.Valid : Status.InUse;
    }
}
