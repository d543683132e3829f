/*
 * Logs a patient in without a doctor, builds SelectDoctorActivity from the intent the login
 * started, and drives its search list and dialogs. The helpers run in order: search filters the
 * adapter, choose clicks a row, which opens either a confirmation dialog or, for one doctor, the
 * partner form first, and confirm presses the positive button. Results are read back from
 * standIns.backend as a linked doctor id or a pending one.
 */
package ro.calmevan.wistim.wistim_main_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.alerts.FillConjointInfoDialog;

/**
 * Choosing a doctor on the screen that the main screen opens for a patient who has none: the
 * search, the request to the backend stand-in, and the partner's data a Ri-Witness doctor needs.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectDoctorActivityTest {

    /**
     * Shared by both tests; they use different addresses, so their accounts do not meet in the
     * backend.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void aSearchWithoutAccentsFindsTheDoctorAndChoosingHerLinksHer() {
        SelectDoctorActivity screen = logInWithoutDoctor("lea@example.com");
        // "Hélène Dupré", once for each of her two centres.
        assertEquals(2, search(screen, "helene").getCount());
        // Row 0 is one of her two entries; either one leads to doctor id 101.
        choose(screen, 0);
        confirm();
        StandIns.waitFor(() -> Long.valueOf(101).equals(standIns.backend.getDoctorId("lea@example.com")));
    }

    @Test
    public void aRiWitnessDoctorFirstAsksForThePartnersData() {
        SelectDoctorActivity screen = logInWithoutDoctor("zoe@example.com");
        search(screen, "lefevre");
        choose(screen, 0);

        // The partner form is a FillConjointInfoDialog fragment kept under the tag "dialog"; its
        // Dialog holds the fields.
        Dialog form = ((FillConjointInfoDialog) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) form.findViewById(R.id.alert_conjoint_info_surname)).setText("Paul");
        ((EditText) form.findViewById(R.id.alert_conjoint_info_name)).setText("Durand");
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes one click per main looper turn
        // The birthday field opens a date picker fragment, found under the tag "datePicker",
        // rather than taking typed text.
        form.findViewById(R.id.alert_conjoint_info_birthday).performClick();
        StandIns.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) screen.getSupportFragmentManager().findFragmentByTag("datePicker");
        picker.onDayOfMonthSelected(1985, 6, 14);
        // Selecting a day does not close the picker; the OK button in its view applies the date to
        // the form.
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        form.findViewById(R.id.fill_conjoint_info_ok).performClick();

        // Once the stand-in holds the partner, the choice goes on; this doctor answers later.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != form && ShadowDialog.getLatestDialog().isShowing());
        // The value typed into the alert_conjoint_info_surname field is the one the backend stores
        // under _m_prenom.
        assertEquals("Paul", standIns.backend.getProfile("zoe@example.com").get("_m_prenom").getAsString());
        confirm();
        StandIns.waitFor(() -> Long.valueOf(102).equals(standIns.backend.getPendingDoctorId("zoe@example.com")));
        // Until that doctor answers, getDoctorId stays null while getPendingDoctorId gives 102.
        assertNull(standIns.backend.getDoctorId("zoe@example.com"));
    }

    private static SelectDoctorActivity logInWithoutDoctor(String email) {
        // All accounts here share a name and birth date; only the address differs.
        standIns.backend.addAccount(email, "secret12", "Léa", "Martin", "1990-03-05");
        StandIns.logIn(email, "secret12", false);
        // The login only records the start of SelectDoctorActivity, so the screen is built here
        // from that intent.
        SelectDoctorActivity screen = Robolectric.buildActivity(SelectDoctorActivity.class,
                StandIns.startedActivity(SelectDoctorActivity.class)).setup().get();
        // Waits for the adapter, so search has a list to filter.
        StandIns.waitFor(() -> ((ListView) screen.findViewById(R.id.list_view)).getAdapter() != null);
        return screen;
    }

    /** Types the query, waits out the screen's typing pause, then for the filtered list. */
    private static ListView search(SelectDoctorActivity screen, String query) {
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery(query, false);
        // Runs 500 ms of main-looper time; a filter posted with a longer delay would not have run
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView list = screen.findViewById(R.id.list_view);
        // Waits for a non-empty result, so a query that matches nobody keeps the test waiting.
        StandIns.waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static void choose(SelectDoctorActivity screen, int row) {
        ListView list = screen.findViewById(R.id.list_view);
        // The row view comes from the adapter rather than the list, so a row not laid out can
        // still be clicked; the row number also serves as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the work the positive button posts runs before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
