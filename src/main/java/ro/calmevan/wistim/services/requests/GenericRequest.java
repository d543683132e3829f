/*
 * Common body made of a session id and an optional last_updated_after_ filter; the three
 * constructors differ in how that filter is supplied.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

import ro.calmevan.wistim.WistimApp;

public class GenericRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("last_updated_after_")
    private String lastUpdate;

    public GenericRequest(String userToken) {
        this.userToken = userToken;
    }

    public GenericRequest(String userToken, Date purgeDate) {
        this.userToken = userToken;
        // The date is rendered with the app locale in the formatter's default time zone as
        // yyyy-MM-dd HH:mm, with minute precision and no zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", WistimApp.locale);
        // A null date leaves lastUpdate null, so Gson drops the key and no filter is sent.
        if (purgeDate != null)
            this.lastUpdate = dateFormat.format(purgeDate);
    }

    /**
     * The string is neither reformatted nor checked; it is sent exactly as given.
     */
    public GenericRequest(String userToken, String lastUpdate) {
        this.userToken = userToken;
        this.lastUpdate = lastUpdate;
    }
}
