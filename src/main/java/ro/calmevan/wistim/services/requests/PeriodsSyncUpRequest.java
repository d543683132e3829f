/*
 * Flattens a list of periods into one period_ object whose keys number the entries; each value is
 * that period's own date string.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.data_model.Period;

public class PeriodsSyncUpRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("period_")
    private Map<String, String> periods;

    public PeriodsSyncUpRequest(String userToken, List<Period> periods) {
        this.userToken = userToken;
        // HashMap does not keep insertion order, so the JSON key order may differ; the numbers in
        // the keys carry the list order. An empty list sends an empty object.
        this.periods = new HashMap<>();
        // Each period gets its own numbered key, starting at _date_1
        int index = 1;
        // A null list would throw here.
        for (Period period : periods) {
            String key = String.format("_date_%s", index++);
            this.periods.put(key, period.getStringDate());
        }
    }
}
