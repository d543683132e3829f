/*
 * Drives the notices tab of "my messages" in a logged-in WistimActivity under Robolectric, with
 * accounts, appointments and notices seeded into standIns.backend before each login. Each test
 * seeds data, logs in through StandIns.logIn, opens the list with openNotices, then taps rows or
 * menu items and idles the main looper so posted work and dialogs run before the checks. Results
 * are read both on screen, through bodies and messagesTitle, and in the backend, through its seen
 * and read flags. openNotices is public because SurveyActivityTest reaches the notice list through
 * it.
 */
package ro.calmevan.wistim.wistim_main_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.utils.Db;
import ro.calmevan.wistim.wistim_main_ui.Treatment.TreatmentFragment;

/**
 * The clinic's notices under "my messages", and where a notice's action leads.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsFragmentTest {

    /**
     * One StandIns shared by every test in the class; its backend field is where each test seeds
     * data and later reads what the app sent.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    /** The data sets outlive a test in this JVM: start each from an empty device, as after Db.cleanup. */
    @Before
    public void emptyDevice() {
        Db.cleanup(RuntimeEnvironment.getApplication());
    }

    @Test
    public void noticesAreListedReadAndDeleted() {
        // Each test uses its own address, so accounts and notices left in the shared backend by
        // other tests do not enter this list.
        String email = "notices@example.com";
        patient(email);
        // The ids of the first and newest notices are kept so their seen flags can be checked once
        // the list is open; the middle one is not checked.
        long first = standIns.backend.addNotice(email, "Your results are in");
        standIns.backend.addNotice(email, "Please call the clinic");
        long newest = standIns.backend.addNotice(email, "See you tomorrow");
        WistimActivity activity = StandIns.logIn(email, "secret12", false);
        // Before the list is opened the title carries the count of the three notices, which drops
        // once they are seen.
        assertEquals("My messages (3)", messagesTitle(activity));

        ListView list = openNotices(activity);
        // Rows run newest first: the last notice added heads the list and the first one added ends
        // it.
        assertEquals(List.of("See you tomorrow", "Please call the clinic", "Your results are in"), bodies(list));
        // Opening the tab is enough for the backend to mark the notices seen; no row is tapped.
        StandIns.waitFor(() -> standIns.backend.isNoticeSeen(email, newest) && standIns.backend.isNoticeSeen(email, first));
        StandIns.waitFor(() -> messagesTitle(activity).equals("My messages"));

        // The delete menu action comes first; the tap on row 1 then selects the middle notice,
        // "Please call the clinic", for the delete button.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        activity.findViewById(R.id.fab_delete).performClick();
        // Idling lets the confirmation dialog show before its positive button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the confirmed deletion reaches the list before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("See you tomorrow", "Your results are in"), bodies(list));
        // A second openNotices checks the deletion still holds once the tab is opened again.
        assertEquals(List.of("See you tomorrow", "Your results are in"), bodies(openNotices(activity)));
    }

    @Test
    public void adviceNoticeOpensTheInstructionsAndMarksThemRead() {
        String email = "advice@example.com";
        patient(email);
        // The advice text holds HTML bold tags; the advices screen is expected to show it as the
        // plain text "Come fasting".
        long rdvId = standIns.backend.addAppointment(email, "2026-03-10", 8, 30, "echo", "Come <b>fasting</b>");
        // The notice's action names the advice screen and its JSON data points at the appointment
        // by the id addAppointment returned.
        standIns.backend.addNotice(email, "Read your instructions", "view-consignes", "{\"_rdv_id\": " + rdvId + "}");
        ListView list = openNotices(StandIns.logIn(email, "secret12", false));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The tap only records an intent, so AdvicesActivity is built here from the intent
        // StandIns.startedActivity returns.
        AdvicesActivity advices = Robolectric.buildActivity(AdvicesActivity.class, StandIns.startedActivity(AdvicesActivity.class)).setup().get();

        assertEquals("Come fasting", ((TextView) advices.findViewById(R.id.txt_advices)).getText().toString());
        // Reading the advice is recorded in the backend as a non-null _consigne_lu on that
        // appointment.
        StandIns.waitFor(() -> !standIns.backend.getAppointment(email, rdvId).get("_consigne_lu").isJsonNull());
    }

    @Test
    public void treatmentNoticeOpensThatDay() throws Exception {
        String email = "treatment@example.com";
        patient(email);
        standIns.backend.addNotice(email, "Your new treatment", "view-treatment", "{\"_date\": \"2026-03-12\"}");
        WistimActivity activity = StandIns.logIn(email, "secret12", false);
        ListView list = openNotices(activity);

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();

        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(home instanceof TreatmentFragment);
        // The "day" argument holds epoch milliseconds for the date as WSUtils.newDateFormatter
        // parses it, so the expected value is built the same way rather than written as a number.
        assertEquals(WSUtils.newDateFormatter().parse("2026-03-12").getTime(), home.requireArguments().getLong("day"));
        // Opening the day leaves the back stack empty.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void noticesWhoseActionCannotBeDoneLeaveTheListShown() {
        String email = "nothing@example.com";
        patient(email);
        // A null advice text, so this appointment has no instructions to show.
        long rdvId = standIns.backend.addAppointment(email, "2026-03-10", 8, 30, "echo", null);
        standIns.backend.addNotice(email, "Instructions", "view-consignes", "{\"_rdv_id\": " + rdvId + "}");
        // "soon" is not a date, so no day can be opened from this notice.
        standIns.backend.addNotice(email, "Treatment", "view-treatment", "{\"_date\": \"soon\"}");
        WistimActivity activity = StandIns.logIn(email, "secret12", false);
        ListView list = openNotices(activity);

        // Rows run newest first, so row 0 is the treatment notice and row 1 the instructions
        // notice; the instructions tap comes last, which is why the latest toast is the no-advice
        // one.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.no_advices_available), ShadowToast.getTextOfLatestToast());
        // The content still holds MessagesFragment: neither tap replaced the screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MessagesFragment);
    }

    private static void patient(String email) {
        // Every patient here gets the password the tests pass to StandIns.logIn.
        standIns.backend.addAccount(email, "secret12", "Claire", "Martin", "1990-04-02");
    }

    private static String messagesTitle(WistimActivity activity) {
        // The title is read from the options menu Robolectric keeps for the activity, so the count
        // can be compared as text.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_my_messages).getTitle().toString();
    }

    /** Opens "my messages" from the menu; its notices tab shows first. */
    public static ListView openNotices(WistimActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_my_messages);
        // Waits for at least one row, since an empty list looks the same as one not yet filled; a
        // test with no notices would never pass this point.
        StandIns.waitFor(() -> {
            ListView list = activity.findViewById(R.id.listView);
            return list != null && list.getChildCount() > 0;
        });
        // The list is looked up again, as the one found inside the lambda cannot be returned from
        // it.
        return activity.findViewById(R.id.listView);
    }

    /** The bodies of the message rows, top to bottom. */
    private static List<String> bodies(ListView list) {
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children whose tag is a MessagesAdapter2.MessageViewHolder give a body;
            // getChildCount covers only the rows laid out, so rows scrolled off are not read.
            if (list.getChildAt(i).getTag() instanceof MessagesAdapter2.MessageViewHolder) {
                bodies.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_message)).getText().toString());
            }
        }
        return bodies;
    }
}
