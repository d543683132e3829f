/*
 * Builds the session id plus a treatment_ object whose only key, _date_1, holds the stimulation
 * date formatted by WSUtils.newDateFormatter(). The body has the same shape as
 * SeeTreatmentRequest.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ro.calmevan.wistim.asyncTasks.WSUtils;

public class ValidateTreatmentRequest {

    @SerializedName("user_sid_")
    private String userToken;

    @SerializedName("treatment_")
    private Map<String, String> dates;

    public ValidateTreatmentRequest(String userToken, Date stimulationDate) {
        this.userToken = userToken;
        String formattedDate = WSUtils.newDateFormatter().format(stimulationDate);
        this.dates = new HashMap<>();
        this.dates.put("_date_1", formattedDate);
    }
}
