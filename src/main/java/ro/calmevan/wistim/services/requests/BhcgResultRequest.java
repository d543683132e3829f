/*
 * Request body for a test result. The date is formatted once, at construction, with the WSUtils
 * date formatter, and the integer value is sent as given.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

import ro.calmevan.wistim.asyncTasks.WSUtils;

public class BhcgResultRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("date_")
    private String date;
    @SerializedName("value_")
    private int value;

    public BhcgResultRequest(String userToken, Date date, int value) {
        this.userToken = userToken;
        SimpleDateFormat dateFormatter = WSUtils.newDateFormatter();
        // The date must be non-null, since formatting null throws.
        this.date = dateFormatter.format(date);
        this.value = value;
    }
}
