/*
 * Mark-as-read body whose date string either comes from the WSUtils date-time formatter or is
 * passed through unchanged.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import ro.calmevan.wistim.asyncTasks.WSUtils;

public class MarkMessageAsReadRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("date_")
    private String date = "";

    public MarkMessageAsReadRequest(String userToken, Date date) {
        this.userToken = userToken;
        this.date = WSUtils.newDateTimeFormatter().format(date);
    }

    public MarkMessageAsReadRequest(String userToken, String date) {
        this.userToken = userToken;
        this.date = date;
    }
}
