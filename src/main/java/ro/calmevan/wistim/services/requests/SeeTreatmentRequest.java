/*
 * Builds a request holding the user session id and a treatment_ object with one entry, _date_1,
 * which holds the given date formatted by WSUtils.newDateFormatter().
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ro.calmevan.wistim.asyncTasks.WSUtils;

public class SeeTreatmentRequest {

    @SerializedName("user_sid_")
    private String userToken;

    /**
     * Serialized as a JSON object rather than an array. The constructor fills exactly one key in
     * it.
     */
    @SerializedName("treatment_")
    Map<String, String> dates;

    public SeeTreatmentRequest(String userToken, Date treatmentDate) {
        this.userToken = userToken;
        this.dates = new HashMap<>();
        String stringDate = WSUtils.newDateFormatter().format(treatmentDate);
        this.dates.put("_date_1", stringDate);
    }
}
