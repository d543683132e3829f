package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

/**
 * The device's UTC offset under time_zone_, e.g. "+02:00"; the session id goes as a header, not
 * in the body.
 */
public class SetTimeZoneBody {
    @SerializedName("time_zone_")
    private String offset;

    /**
     * Sent as given; the caller formats it, e.g. "-05:00" for five hours west.
     */
    public SetTimeZoneBody(String offset) {
        this.offset = offset;
    }
}
