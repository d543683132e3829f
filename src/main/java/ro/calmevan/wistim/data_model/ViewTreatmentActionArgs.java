/*
 * Reads JSON action arguments, then parses the _date text into date with a formatter shared by all
 * calls.
 */
package ro.calmevan.wistim.data_model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

import ro.calmevan.wistim.asyncTasks.WSUtils;

public class ViewTreatmentActionArgs {

    @SerializedName("_date")
    public String stringDate;


    public Date date;

    private static Gson gson = new Gson();
    private static SimpleDateFormat dateFormat = WSUtils.newDateFormatter();

    public static ViewTreatmentActionArgs fromString(String string) {
        ViewTreatmentActionArgs actionArgs = gson.fromJson(string, ViewTreatmentActionArgs.class);
        try {
            // Any failure here, such as a missing _date, is logged and leaves date null; if Gson
            // returns no object, the resulting exception is also caught and null is returned.
            actionArgs.date = dateFormat.parse(actionArgs.stringDate);
        } catch(Exception e) {
            Log.e("ActionArgs", "Error parsing date", e);
        }
        return actionArgs;
    }
}
