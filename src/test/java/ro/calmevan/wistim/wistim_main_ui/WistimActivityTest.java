package ro.calmevan.wistim.wistim_main_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.wistim_main_ui.Treatment.TreatmentFragment;

/**
 * The main screen: its sections from the menu, back, and the refresh a push brings.
 */
@RunWith(RobolectricTestRunner.class)
public class WistimActivityTest {

    @ClassRule
    public static StandIns standIns = new StandIns();

    private static WistimActivity logIn(String email) {
        standIns.backend.addAccount(email, "secret123", "Nina", "Roux", "1991-06-15");
        // Doctor 101 and centre 1 must both be in clinic.json, or linkDoctor throws
        // IllegalArgumentException.
        standIns.backend.linkDoctor(email, 101, 1);
        return StandIns.logIn(email, "secret123", true);
    }

    private static Fragment shown(WistimActivity main) {
        // Menu clicks and fragment commits are queued on the main looper, so without idling first
        // the lookup could still return the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void eachSectionOpensFromTheMenuWithItsTitleAndBackReturnsHome() {
        WistimActivity main = logIn("nina@example.org");
        TextView title = main.findViewById(R.id.txt_title);
        assertTrue(shown(main) instanceof TreatmentFragment);

        int[][] sections = {
                {R.id.action_monitorage, R.string.monitorage},
                {R.id.action_classeur, R.string.classeur},
                {R.id.action_historique, R.string.historique},
                {R.id.action_info_files, R.string.info_files},
                {R.id.action_doctor_info_files, R.string.doctor_info_files},
                {R.id.action_my_messages, R.string.my_messages},
        };
        for (int[] section : sections) {
            shadowOf(main).clickMenuItem(section[0]);
            // Called only to idle, so the title is updated before it is read.
            shown(main);
            assertEquals(main.getString(section[1]), title.getText().toString());
        }

        // One back press is expected to undo each section opened, six in all.
        for (int i = 0; i < sections.length; i++) {
            main.getOnBackPressedDispatcher().onBackPressed();
        }
        assertTrue(shown(main) instanceof TreatmentFragment);

        shadowOf(main).clickMenuItem(R.id.action_my_profile);
        StandIns.startedActivity(ro.calmevan.wistim.profile_ui.EditProfileActivity.class);
    }

    @Test
    public void aPushSyncsAndShowsTheUnreadNoticeUntilItIsRead() {
        WistimActivity main = logIn("hugo@example.org");
        String messages = main.getString(R.string.my_messages);
        assertEquals(messages, shadowOf(main).getOptionsMenu().findItem(R.id.action_my_messages).getTitle().toString());

        standIns.backend.addNotice("hugo@example.org", "Your next scan is on Monday at 8:00.");
        // The host starts NotificationActivity from the notification; the app is running, so it
        // broadcasts the push after its wait.
        ActivityController<NotificationActivity> notification = Robolectric.buildActivity(NotificationActivity.class);
        // Not being the task root is how the activity sees a running app.
        shadowOf(notification.get()).setIsTaskRoot(false);
        notification.setup();
        // Advances the looper's clock past the activity's wait, so the broadcast goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // " (1)" counts the single notice added above.
        StandIns.waitFor(() -> (messages + " (1)").equals(
                shadowOf(main).getOptionsMenu().findItem(R.id.action_my_messages).getTitle().toString()));

        // Opening the messages section is expected to clear the count.
        shadowOf(main).clickMenuItem(R.id.action_my_messages);
        StandIns.waitFor(() -> messages.equals(
                shadowOf(main).getOptionsMenu().findItem(R.id.action_my_messages).getTitle().toString()));
    }
}
