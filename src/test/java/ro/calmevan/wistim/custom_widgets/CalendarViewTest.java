/*
 * Builds a CalendarView inside a WistimActivity that is never set up. It sets a month, marks one
 * day with a red badge and records clicked dates through the listener. cellOf finds a day's cell
 * by scanning the six week rows for a child whose tag equals that Date, so the test relies on each
 * day cell being tagged with its day.
 */
package ro.calmevan.wistim.custom_widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.Badges;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * No screen of the first commit hosts CalendarView (a month grid); driven here through its own
 * calls: a month's days, their badges, and a click on a day.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {

    @Test
    public void aMonthShowsItsBadgesAndAClickedDayIsReported() throws Exception {
        // get() without setup leaves the activity unstarted; it only serves as the Context the
        // view is built with.
        Activity host = Robolectric.buildActivity(WistimActivity.class).get();
        CalendarView calendar = new CalendarView(host);
        calendar.setMonth(1, 2027);
        // The day is parsed with the view's own formatter, so the Date can equal the tag that
        // cellOf compares against.
        Date tenth = CalendarView.dayMonthYearFormatter.parse("10/02/2027");
        Badges badges = new Badges();
        badges.red.add(tenth);
        calendar.setBadges(badges);
        List<Date> clicked = new ArrayList<>();
        calendar.setDayClickListener(clicked::add);

        View cell = cellOf(calendar, tenth);
        // A red badge shows img_red and hides img_grey in the same cell.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.img_red).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.img_grey).getVisibility());
        // The listener must receive exactly the clicked cell's Date, once.
        cell.performClick();
        assertEquals(Collections.singletonList(tenth), clicked);
    }

    private static View cellOf(CalendarView calendar, Date day) {
        // Six week rows are enough for any month, since a month's days spread over at most six
        // weeks.
        int[] weeks = {R.id.tr_week1, R.id.tr_week2, R.id.tr_week3, R.id.tr_week4, R.id.tr_week5, R.id.tr_week6};
        for (int week : weeks) {
            ViewGroup row = calendar.findViewById(week);
            for (int i = 0; i < row.getChildCount(); i++) {
                // equals on the Date is false for a null tag or a tag that is not a Date, so such
                // cells never match.
                if (day.equals(row.getChildAt(i).getTag())) {
                    return row.getChildAt(i);
                }
            }
        }
        // Reached only when no row holds the day, which fails the test with that day in the
        // message.
        throw new AssertionError("no cell for " + day);
    }
}
