/*
 * Reads a JSON string whose _rdv_id key becomes rdvId, using one Gson instance shared by all
 * calls.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ViewAdviceActionArgs {

    @SerializedName("_rdv_id")
    public int rdvId;

    private static Gson gson = new Gson();

    public static ViewAdviceActionArgs fromString(String string) {
        return gson.fromJson(string, ViewAdviceActionArgs.class);
    }
}
