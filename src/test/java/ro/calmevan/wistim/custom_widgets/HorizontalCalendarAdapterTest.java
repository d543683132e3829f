package ro.calmevan.wistim.custom_widgets;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The day pager's positions: 5000 is today and each step a calendar day, whatever the month
 * lengths and the daylight saving changes in between (Paris changes at 2 or 3 h, Santiago at
 * midnight).
 */
@RunWith(RobolectricTestRunner.class)
public class HorizontalCalendarAdapterTest {

    /**
     * The default zone is kept when the test object is built and restored afterwards, because
     * setDefault changes it for the whole JVM and for later tests.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void eachPositionIsOneCalendarDayAcrossMonthsAndDaylightSavingChanges() {
        HorizontalCalendarAdapter adapter = new HorizontalCalendarAdapter(RuntimeEnvironment.getApplication());
        for (String zone : new String[] {"Europe/Paris", "America/Santiago"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            LocalDate today = LocalDate.now(ZoneId.of(zone));
            // Four hundred days either side of today spans over a year, so each zone's two
            // daylight saving changes fall within the range.
            for (int position = 5000 - 400; position <= 5000 + 400; position++) {
                Calendar day = adapter.getDay(position);
                assertEquals(zone, today.plusDays(position - 5000), localDate(day));
                // getDayPosition must invert getDay for every position.
                assertEquals(zone, position, adapter.getDayPosition(day));

                // Any time of that day is the same position.
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                assertEquals(zone + " " + day.getTime(), position, adapter.getDayPosition(day));
                day.set(Calendar.HOUR_OF_DAY, 23);
                day.set(Calendar.MINUTE, 59);
                assertEquals(zone + " " + day.getTime(), position, adapter.getDayPosition(day));
            }
        }
    }

    private static LocalDate localDate(Calendar day) {
        // Calendar.MONTH counts from 0, hence the + 1.
        return LocalDate.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }
}
