/*
 * Converts survey action arguments to and from JSON with a shared Gson instance; the keys are
 * _rdv_id and sent, and sent is kept as text in isCompleted.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ViewSurveyActionArgs {
    @SerializedName("_rdv_id")
    public int rdvId;
    @SerializedName("sent")
    public String isCompleted;

    private static final Gson gson = new Gson();

    public static ViewSurveyActionArgs fromJsonString(String string) {
        return gson.fromJson(string, ViewSurveyActionArgs.class);
    }

    public String toJsonString() {
        return gson.toJson(this);
    }
}
