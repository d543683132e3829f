/*
 * Wraps the Period list that Gson reads from "periods_"; the getter returns null if that key is
 * absent.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.Period;

public class PeriodSyncDownResponse {
    @SerializedName("periods_")
    private List<Period> periods;

    public List<Period> getPeriods() {return periods;}
}
