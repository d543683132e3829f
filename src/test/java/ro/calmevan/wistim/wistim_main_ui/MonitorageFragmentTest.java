/*
 * Tests the monitoring screen opened from the main menu. patient() creates an account, with or
 * without a subscription; openMonitoring logs in and opens the screen. rows() reads the results
 * list's child views as "name value" pairs or as information texts. pickDocument clicks the add
 * button, chooses the first entry in the source dialog, and answers the ACTION_OPEN_DOCUMENT
 * request with a content URI whose stream Robolectric's content resolver serves. Tests then check
 * dialogMessage() and the backend's file records; the 1000dp height lets every row be laid out as
 * a child view.
 */
package ro.calmevan.wistim.wistim_main_ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;

/**
 * Monitoring: a day's lab results as the team entered them, and a results file the patient adds
 * from the device, which goes to the team.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row
public class MonitorageFragmentTest {

    /**
     * One backend for the class; each test uses its own email.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    /**
     * Today's results, then yesterday's after a click on its day.
     */
    @Test
    public void showsEachDaysResultsMovingBetweenDays() {
        // A subscribed patient for this test.
        String email = patient("results@example.com", true);
        // Two values for today; each value goes under the key "x", as the backend stores it.
        standIns.backend.addLabTest(email, LocalDate.now().toString(), Map.of("_oestradiol", Map.of("x", "250"), "_lh", Map.of("x", "4")));
        // One value for yesterday.
        standIns.backend.addLabTest(email, LocalDate.now().minusDays(1).toString(), Map.of("_progesterone", Map.of("x", "0.8")));
        // The monitoring screen is open.
        WistimActivity main = openMonitoring(email);
        // The results come from the backend, hence the wait.
        StandIns.waitFor(() -> rows(main).contains("Estradiol 250"));
        // Today's rows start with estradiol and then LH; names are shown as display labels rather
        // than as the backend's keys.
        assertEquals(List.of("Estradiol 250", "LH 4"), rows(main).subList(0, 2));

        // The strip of day views, each tagged with an Integer.
        ViewGroup days = main.findViewById(R.id.pager);
        // Every child is checked, so the click does not depend on where yesterday sits in the
        // strip.
        for (int i = 0; i < days.getChildCount(); i++) {
            if ((Integer) days.getChildAt(i).getTag() == 4999) { // yesterday
                // Clicking a day shows that day's results.
                days.getChildAt(i).performClick();
            }
        }
        // Half a second lets the day change and its results load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Yesterday's only value.
        assertEquals("Progesterone 0.8", rows(main).get(0));
    }

    /**
     * A picked document is uploaded and then counted on its day.
     */
    @Test
    public void aDocumentPickedFromTheDeviceIsUploadedAndCountedOnItsDay() {
        // A subscribed patient for this test.
        String email = patient("upload@example.com", true);
        // Unlike the next test, this account has a linked doctor, so the upload is accepted.
        standIns.backend.linkDoctor(email, 101, 1);
        // The monitoring screen is open.
        WistimActivity main = openMonitoring(email);

        // The document's text becomes the file's bytes; the naming dialog then gets a name and is
        // confirmed.
        pickDocument(main, "E2 250 pg/ml");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ed_file_name)).setText("Blood test");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The result is shown in a dialog once the backend has answered.
        StandIns.waitFor(() -> main.getString(R.string.file_sent).equals(dialogMessage()));
        // The first stored file for the account.
        JsonObject file = standIns.backend.getFiles(email).get(0);
        // The record holds the exam id, the typed name and today's date from LocalDate.now() in
        // yyyy-MM-dd form, so it reads "3 Blood test yyyy-MM-dd".
        assertEquals("3 Blood test " + LocalDate.now(), file.get("_id_exam").getAsString() + " "
                + file.get("_libelle").getAsString() + " " + file.get("_exam_date").getAsString());
        // The stored bytes are exactly the picked document's content, looked up by the record's
        // id.
        assertArrayEquals("E2 250 pg/ml".getBytes(), standIns.backend.getFileContent(email, file.get("_id").getAsLong()));
        // After the upload, the day shows an information row for the hormone results.
        assertTrue(rows(main).contains(main.getString(R.string.info_files_hormonal_dosages)));
    }

    /**
     * Without a linked doctor, the upload is refused and nothing is counted.
     */
    @Test
    public void withoutADoctorTheUploadIsRefusedAndTheFileNotCounted() {
        // Subscribed, but with no doctor.
        String email = patient("nodoctor@example.com", true);
        // The monitoring screen is open.
        WistimActivity main = openMonitoring(email);

        // No name is typed; the dialog's positive button is pressed as it is.
        pickDocument(main, "LH 4");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The refusal names the missing doctor.
        StandIns.waitFor(() -> main.getString(R.string.no_doctor_selected).equals(dialogMessage()));
        // Nothing was stored.
        assertTrue(standIns.backend.getFiles(email).isEmpty());
        // No information row was added.
        assertFalse(rows(main).contains(main.getString(R.string.info_files_hormonal_dosages)));
    }

    /**
     * Without a subscription, the add button asks the patient to subscribe.
     */
    @Test
    public void withoutSubscriptionAddingAFileIsRefused() {
        // Not subscribed.
        WistimActivity main = openMonitoring(patient("unpaid-monitoring@example.com", false));

        // The same add button that pickDocument uses.
        main.findViewById(R.id.btn_camera).performClick();
        // Runs the click so the dialog shows.
        shadowOf(Looper.getMainLooper()).idle();

        // The subscription dialog shows instead of the source choice.
        assertEquals(main.getString(R.string.dialog_subscribe_before_sending_results), dialogMessage());
        // With nothing started, peek gives null.
        Intent last = shadowOf(main).peekNextStartedActivity();
        // The document picker was not started.
        assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, last == null ? null : last.getAction());
    }

    /**
     * Creates an account, subscribed if asked.
     */
    private static String patient(String email, boolean subscribed) {
        // The password that openMonitoring logs in with.
        standIns.backend.addAccount(email, "secret", "Anna", "Roux", "1990-01-01");
        // Only subscribed patients get a subscription record.
        if (subscribed) {
            // The number is passed to setSubscription as it stands.
            standIns.backend.setSubscription(email, 1);
        }
        // Returned so that calls can be chained.
        return email;
    }

    /**
     * Logs in and opens monitoring from the menu.
     */
    private static WistimActivity openMonitoring(String email) {
        // Uses the password that patient() set.
        WistimActivity main = StandIns.logIn(email, "secret", false);
        // The monitoring menu item.
        shadowOf(main).clickMenuItem(R.id.action_monitorage);
        // Commits the fragment the menu item started.
        shadowOf(Looper.getMainLooper()).idle();
        // The monitoring fragment is in place.
        return main;
    }

    /**
     * Adds a hormone results file as the patient does: the group's button, "from the device", then
     * the device's document picker answers with a document holding that text.
     */
    private static void pickDocument(WistimActivity main, String content) {
        // The add button opens a dialog listing where the file comes from; idling shows it, and
        // position 0 is "from the device".
        main.findViewById(R.id.btn_camera).performClick();
        // Shows the source dialog before its list is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Runs the choice so the picker request is made.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivityForResult takes the request off Robolectric's queue, so a later
        // peek will not find it.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The request must be a document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // The URI only serves as the key for the stream registered next.
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/results.pdf");
        // Opening that URI through the resolver now gives these bytes.
        shadowOf(main.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(content.getBytes()));
        // Delivers RESULT_OK with the document's URI to the activity, as the picker would.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        // Runs the result so the naming dialog shows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The showing dialog's message, or null.
     */
    private static String dialogMessage() {
        // The latest dialog, which may be null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog gives null, so a wait on this keeps polling instead of
        // reading an old message.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        // The message text, or null if there is none.
        return message == null ? null : message.getText().toString();
    }

    /** The rows of the results list: "name value", or the text of an information row. */
    private static List<String> rows(WistimActivity main) {
        // Runs pending layout so the children match the current data.
        shadowOf(Looper.getMainLooper()).idle();
        // The results list.
        ViewGroup list = main.findViewById(R.id.elv_exams_raports);
        // One string per result or information row.
        List<String> rows = new ArrayList<>();
        // Child views are read, so only laid-out rows count.
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row view at this position.
            View row = list.getChildAt(i);
            // A result row has R.id.txt.
            TextView name = row.findViewById(R.id.txt);
            // An information row has R.id.text.
            TextView text = row.findViewById(R.id.text);
            // A result row gives "name value".
            if (name != null) {
                // The name and the value are joined with a single space.
                rows.add(name.getText() + " " + ((TextView) row.findViewById(R.id.txt_value)).getText());
            }
            else if (text != null) {
                // An information row gives its text alone; rows with neither view are left out.
                rows.add(text.getText().toString());
            }
        }
        // The rows in screen order.
        return rows;
    }
}
