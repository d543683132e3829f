/*
 * Tests EditProfileActivity opened from the main screen's menu for a logged-in patient.
 * logInWithAddress seeds standIns.backend with an account that already has the address and phone
 * the first page requires, and openEditProfile builds the screen from the intent the menu started.
 * Each test edits pages with CreateProfileActivityTest's helpers, then checks the saved values in
 * the backend and by opening the screen again. The cases cover saving with Next, with Back, with
 * the server stopped, and across recreation. StandIns.waitFor polls wherever the save ends after
 * the click that started it.
 */
package ro.calmevan.wistim.profile_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.calmevan.wistim.profile_ui.CreateProfileActivityTest.idle;
import static ro.calmevan.wistim.profile_ui.CreateProfileActivityTest.page;
import static ro.calmevan.wistim.profile_ui.CreateProfileActivityTest.pickCroppedPhoto;
import static ro.calmevan.wistim.profile_ui.CreateProfileActivityTest.type;

import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * Editing the profile from the main screen's menu: the last page saves the profile and the vital
 * data to the backend stand-in, and the screen shows them when it opens again.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    /**
     * Used only by the first test; the other tests seed their own addresses, because the class
     * rule's backend keeps every account for the whole class.
     */
    private static final String EMAIL = "anne@example.com";

    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void aChangedPhoneNumberAndWeightAreSavedAndShownAgain() {
        WistimActivity main = logInWithAddress(EMAIL);

        EditProfileActivity edit = openEditProfile(main);
        type(page(edit, 0), R.id.ed_phone, "698765432");
        // Next is clicked on each of the five pages, positions 0 to 4, and the click on the last
        // one saves.
        for (int position = 0; position < 5; position++) {
            assertEquals(position, ((ViewPager) edit.findViewById(R.id.pager)).getCurrentItem());
            if (position == 1) {
                // The weight is on page 1 and is checked through getVitals, apart from the profile
                // fields.
                type(page(edit, 1), R.id.ed_weight, "64");
            }
            page(edit, position).findViewById(R.id.btn_next).performClick();
            idle();
        }

        // The last page saves, then says so; OK closes the screen.
        // The progress dialog comes first, with no message of its own.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && edit.getString(R.string.profile_saved).equals(((TextView) ShadowDialog.getLatestDialog()
                        .findViewById(android.R.id.message)).getText().toString()));
        // Fetched only after waitFor has seen the profile_saved text, so it is the confirmation
        // and not the earlier progress dialog.
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(edit.isFinishing());
        // The phone field shows the national number 698765432, and the account's country, FR,
        // makes it stored as +33698765432.
        assertEquals("+33698765432", standIns.backend.getProfile(EMAIL).get("_f_telephone").getAsString());
        assertEquals(64, standIns.backend.getVitals(EMAIL).get("_f_poids").getAsInt());

        // A second opening reads the saved values back into the fields, so the local copy was
        // updated as well as the backend.
        EditProfileActivity again = openEditProfile(main);
        assertEquals("698765432", ((EditText) page(again, 0).findViewById(R.id.ed_phone)).getText().toString());
        assertEquals("64", ((EditText) page(again, 1).findViewById(R.id.ed_weight)).getText().toString());
    }

    @Test
    public void backOnTheFirstPageSavesItsEdits() {
        EditProfileActivity edit = openEditProfile(logInWithAddress("back@example.com"));
        type(page(edit, 0), R.id.ed_phone, "698765432");

        // Back on page 0 saves without Next; waitFor covers the save finishing after onBackPressed
        // returns.
        edit.onBackPressed();
        StandIns.waitFor(edit::isFinishing);
        assertEquals("+33698765432", standIns.backend.getProfile("back@example.com").get("_f_telephone").getAsString());
    }

    @Test
    public void whenTheServerCantBeReachedTheEditsAreKeptOnThePhone() throws IOException {
        WistimActivity main = logInWithAddress("down@example.com");
        EditProfileActivity edit = openEditProfile(main);
        type(page(edit, 0), R.id.ed_phone, "698765432");
        // With the backend stopped the save fails and shows error_saving_profile; the finally
        // block restarts it and sets wistim.server.url to standIns.backend.url() again, so the
        // later tests in the class reach it.
        standIns.backend.stop();
        try {
            edit.onBackPressed();
            StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                    && edit.getString(R.string.error_saving_profile).equals(((TextView) ShadowDialog.getLatestDialog()
                            .findViewById(android.R.id.message)).getText().toString()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // Even after a failed save, OK on the error dialog closes the screen.
            assertTrue(edit.isFinishing());

            EditProfileActivity again = openEditProfile(main);
            // The reopened screen still shows the number that the server never received.
            assertEquals("698765432", ((EditText) page(again, 0).findViewById(R.id.ed_phone)).getText().toString());
        }
        finally {
            standIns.backend.start();
            System.setProperty("wistim.server.url", standIns.backend.url());
        }
    }

    @Test
    public void aTurnOfThePhoneKeepsThePageTheEditsAndThePhoto() throws Exception {
        WistimActivity main = logInWithAddress("turn@example.com");
        shadowOf(main).clickMenuItem(R.id.action_my_profile);
        ActivityController<EditProfileActivity> controller = Robolectric.buildActivity(EditProfileActivity.class,
                StandIns.startedActivity(EditProfileActivity.class)).setup();
        // Recreated right after setup and before any edit, so the first page works from restored
        // state.
        EditProfileActivity edit = controller.recreate().get();

        type(page(edit, 0), R.id.ed_phone, "698765432");
        page(edit, 0).findViewById(R.id.btn_next).performClick();
        idle();
        assertEquals(1, ((ViewPager) edit.findViewById(R.id.pager)).getCurrentItem());

        // A second turn, on the next page, keeps the edit made on the first and the photo picked.
        pickCroppedPhoto(edit, page(edit, 1), R.id.img_my_photo);
        // A second recreation, now on page 1 with a photo just picked, must keep both the page and
        // the photo.
        edit = controller.recreate().get();
        assertEquals(1, ((ViewPager) edit.findViewById(R.id.pager)).getCurrentItem());
        // The first Back returns to page 0 and the second leaves from there, which saves as in
        // backOnTheFirstPageSavesItsEdits.
        edit.onBackPressed();
        idle();
        edit.onBackPressed();
        // edit was reassigned above, so a lambda cannot capture it; this effectively final copy is
        // what waitFor polls.
        EditProfileActivity closing = edit;
        StandIns.waitFor(closing::isFinishing);
        assertEquals("+33698765432", standIns.backend.getProfile("turn@example.com").get("_f_telephone").getAsString());
        // false selects the patient's photo, the one picked with img_my_photo.
        assertNotNull(standIns.backend.getPhoto("turn@example.com", false));
    }

    /** An account whose profile has the address and phone that the first page requires. */
    private static WistimActivity logInWithAddress(String email) {
        // The name and birth date go to the personal data page; the fields below add the address
        // and phone that the first page requires.
        standIns.backend.addAccount(email, "secret12", "Anne", "Durand", "1988-04-02");
        String[][] fields = {{"_f_telephone", "+33612345678"}, {"_f_rue_numero", "3"}, {"_f_rue", "rue de Rivoli"},
                {"_f_code_postal", "75001"}, {"_f_ville", "Paris"}, {"_f_pays", "FR"}};
        for (String[] field : fields) {
            standIns.backend.setProfileField(email, field[0], field[1]);
        }
        standIns.backend.linkDoctor(email, 101, 1);
        return StandIns.logIn(email, "secret12", false);
    }

    private static EditProfileActivity openEditProfile(WistimActivity main) {
        // The menu click only starts the intent; the screen is then built from that intent and set
        // up.
        shadowOf(main).clickMenuItem(R.id.action_my_profile);
        return Robolectric.buildActivity(EditProfileActivity.class, StandIns.startedActivity(EditProfileActivity.class)).setup().get();
    }
}
