package ro.calmevan.wistim.utils.date;

import java.util.TimeZone;

public class UDate {

    /**
     * For the dates the app reads, writes or computes in UTC; a new TimeZone is returned each time,
     * since TimeZone is mutable.
     */
    public static TimeZone utcTimeZone() {
        // UTC has no daylight saving, so its offset is always zero.
        return TimeZone.getTimeZone("UTC");
    }
}
