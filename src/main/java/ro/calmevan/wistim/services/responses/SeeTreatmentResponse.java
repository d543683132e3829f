/*
 * Turns the "server_time_" string into epoch milliseconds lazily, on the first getTimeStamp call,
 * through WSUtils.newDateFormatter.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;

import ro.calmevan.wistim.asyncTasks.WSUtils;

public class SeeTreatmentResponse {
    @SerializedName("server_time_")
    String serverTime;

    long timeStamp;

    public long getTimeStamp()  {
        // Zero marks "not yet parsed"; a null or unparsable time leaves it at 0, so parsing is
        // tried again on each later call and 0 is returned.
        if(timeStamp == 0) {
            if(serverTime != null) {
                try {
                    timeStamp = WSUtils.newDateFormatter().parse(serverTime).getTime();
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
        }

        return timeStamp;
    }
}
