/*
 * Tests the history screen opened from the main menu. patient() creates an account, with a
 * subscription if asked, and two past cycles in the backend; openHistory logs in and clicks the
 * history menu item. rows() reads the list's child views after the header, and openCycle clicks a
 * row and builds the ViewStimulationActivity intent that the click started. The subscribed test
 * checks the row texts, the summary HTML loaded into the WebView, and that a second opening shows
 * the same HTML. The unsubscribed test checks that a click shows a subscription dialog and starts
 * no summary.
 */
package ro.calmevan.wistim.wistim_main_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;

/**
 * The treatment history: the past cycles the team entered, and a cycle's summary, fetched from
 * the server once and then kept.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * One backend for the class; each test uses its own email.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    /**
     * The subscribed case: both rows, then the second cycle's summary opened twice.
     */
    @Test
    public void listsTheCyclesAndOpensOnesSummaryWhichIsKept() {
        // Subscribed, with the two cycles that patient() adds.
        String email = patient("history@example.com", true);
        // The history screen is showing when the helper returns.
        WistimActivity main = openHistory(email);
        // The list whose rows are read.
        ListView list = main.findViewById(R.id.lst_stimulations);
        // The cycles come from the backend, so rows() is polled until both rows are laid out.
        StandIns.waitFor(() -> rows(list).size() == 2);
        // A row is the type with "n° " and the rank, the _date_ponction date as day/month/year,
        // then the result. For example "2025-03-10" shows as "10/03/2025".
        assertEquals(List.of("IVF n° 1 10/03/2025 Negative", "ICSI n° 2 15/09/2025 Positive"), rows(list));

        // Position 2 is the ICSI cycle, because position 0 is the header.
        ViewStimulationActivity first = openCycle(list, 2);
        // The summary is loaded through loadDataWithBaseURL once the server answers, so the
        // recorded call is waited for.
        StandIns.waitFor(() -> shadowOf((WebView) first.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        // The summary's heading is the cycle's protocol.
        assertTrue(shown(first).contains("<h1>Long agonist</h1>"));
        // Finished so that the next opening builds a new activity.
        first.finish();

        // Kept: the next opening shows it at once, without waiting for the server.
        assertEquals(shown(first), shown(openCycle(list, 2)));
    }

    /**
     * Without a subscription, a cycle shows a dialog instead of opening.
     */
    @Test
    public void withoutSubscriptionACycleDoesNotOpen() {
        // Not subscribed, but with the same two cycles.
        WistimActivity main = openHistory(patient("unpaid-history@example.com", false));
        // The list whose rows are clicked.
        ListView list = main.findViewById(R.id.lst_stimulations);
        // getCount includes the header, so three means the two cycles are loaded.
        StandIns.waitFor(() -> list.getCount() == 3);

        // Position 1 is the first cycle.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // Runs the click's posted work so the dialog shows.
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog the click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog asks the patient to subscribe.
        assertEquals(main.getString(R.string.dialog_history_subscribe),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Robolectric records started intents; with nothing started, peek gives null.
        Intent last = shadowOf(main).peekNextStartedActivity();
        // Handles the null case, so the test passes whether nothing was started or something other
        // than the summary was.
        assertNotEquals(new ComponentName(main, ViewStimulationActivity.class), last == null ? null : last.getComponent());
    }

    /** A patient with two past cycles. */
    private static String patient(String email, boolean subscribed) {
        // The password that openHistory logs in with.
        standIns.backend.addAccount(email, "secret", "Anna", "Roux", "1990-01-01");
        // Only subscribed patients get a subscription record.
        if (subscribed) {
            // The number is passed to setSubscription as it stands.
            standIns.backend.setSubscription(email, 1);
        }
        // Map.of takes up to ten pairs; each cycle has seven fields, as the backend stores them.
        standIns.backend.addStimulation(email, Map.of("_amp", "IVF", "_rang", "1", "_protocole", "Antagonist",
                "_date_debut", "2025-02-25", "_date_ponction", "2025-03-10", "_result", "Negative", "_archived", "2"));
        // This is the cycle the subscribed test opens, and its _protocole is the heading the
        // summary shows.
        standIns.backend.addStimulation(email, Map.of("_amp", "ICSI", "_rang", "2", "_protocole", "Long agonist",
                "_date_debut", "2025-09-01", "_date_ponction", "2025-09-15", "_result", "Positive", "_archived", "2"));
        // The email is returned so that calls can be chained.
        return email;
    }

    /**
     * Logs in and opens the history screen.
     */
    private static WistimActivity openHistory(String email) {
        // Uses the password that patient() set.
        WistimActivity main = StandIns.logIn(email, "secret", false);
        // Opens the history screen from the main menu.
        shadowOf(main).clickMenuItem(R.id.action_historique);
        // Commits the fragment the menu item started.
        shadowOf(Looper.getMainLooper()).idle();
        // The history fragment is now in place.
        return main;
    }

    /** The rows under the header: type and rank, date, result. */
    private static List<String> rows(ListView list) {
        // Runs pending layout so the children match the adapter's current data.
        shadowOf(Looper.getMainLooper()).idle();
        // One string per cycle row, in screen order.
        List<String> rows = new ArrayList<>();
        // Child views are read, not adapter items, so only rows laid out on screen count; index 0
        // is the header.
        for (int i = 1; i < list.getChildCount(); i++) {
            // The row view at this position.
            View row = list.getChildAt(i);
            // Joins type, date and result with single spaces, the form that the expected strings
            // use.
            rows.add(((TextView) row.findViewById(R.id.txt_type_amp)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txt_date)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txt_status)).getText());
        }
        // The list holds only the cycle rows, without the header.
        return rows;
    }

    /**
     * Clicks a row and returns the summary screen it started.
     */
    private static ViewStimulationActivity openCycle(ListView list, int position) {
        // performItemClick passes the view, position and id that a tap would give the listener.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // The intent that the click started is built into a real activity.
        return Robolectric.buildActivity(ViewStimulationActivity.class,
                StandIns.startedActivity(ViewStimulationActivity.class)).setup().get();
    }

    /**
     * The HTML last loaded into the summary's WebView.
     */
    private static String shown(ViewStimulationActivity activity) {
        // data is the HTML string that the activity passed to loadDataWithBaseURL.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }
}
