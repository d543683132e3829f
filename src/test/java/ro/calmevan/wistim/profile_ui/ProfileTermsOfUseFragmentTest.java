/*
 * Tests the terms screen that login opens when the backend's consents are off. logInToTheTerms
 * creates an account with password oldPass123, sets the terms consent as asked, logs in and waits
 * for ProfileTermsOfUseFragment. changePassword then ticks both boxes, presses Next and fills the
 * password dialog with the current password it is given and "newPass456". The tests check the
 * backend's consents and password afterwards, and that the terms link opens
 * GeneralConditionsActivity at the server's page with a language parameter. Each test uses its own
 * email, because all three share one backend for the class.
 */
package ro.calmevan.wistim.profile_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.utils.Clickify;
import ro.calmevan.wistim.wistim_main_ui.GeneralConditionsActivity;
import ro.calmevan.wistim.wistim_main_ui.SelectDoctorActivity;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * A patient whose terms are not accepted meets the terms screen after login, reads
 * them from the server, accepts them with a new password, then is offered the doctor choice.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTermsOfUseFragmentTest {

    /**
     * One backend for the whole class; the distinct emails keep the tests' accounts apart.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    /**
     * The right current password: the change goes through and the consents are stored.
     */
    @Test
    public void termsAreAcceptedWithANewPassword() {
        // An email that no other test in this class uses.
        String email = "terms@example.com";
        // The terms consent starts off, so the screen opens with both boxes unticked.
        WistimActivity activity = logInToTheTerms(email, false);
        // With no box ticked, Next cannot be pressed.
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());

        // oldPass123 is the account's real password, so the change succeeds.
        changePassword(activity, "oldPass123");

        // The two ticked boxes set _cgu and _rgpd to 1; _pc, which the test never touches, stays
        // 0. The wait is needed because they reach the backend after the password change.
        StandIns.waitFor(() -> standIns.backend.getConsents(email).equals(Map.of("_cgu", 1, "_rgpd", 1, "_pc", 0)));
        // The backend now accepts the password given in the dialog.
        assertTrue(standIns.backend.checkPassword(email, "newPass456"));
        // The success dialog must be dismissed, through its neutral button, before the flow goes
        // on.
        waitForDialogSaying(activity.getString(R.string.password_changed));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The doctor choice appears among the activities the main activity started.
        StandIns.startedActivity(SelectDoctorActivity.class);
        // Once the terms are accepted, their fragment leaves the content area.
        StandIns.waitFor(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof ProfileTermsOfUseFragment));
    }

    /**
     * The wrong current password: the change fails and no consent is stored.
     */
    @Test
    public void termsAreNotSentWithoutANewPassword() {
        // An email that no other test in this class uses.
        String email = "wrong@example.com";
        // The terms consent starts off, as in the first test.
        WistimActivity activity = logInToTheTerms(email, false);

        // A current password that is not the account's.
        changePassword(activity, "notMine123");

        // The failure is reported in a dialog once the backend has answered.
        waitForDialogSaying(activity.getString(R.string.error_changing_password));
        // All three consents stay at 0, so the ticked boxes were not sent after the failed change.
        assertEquals(Map.of("_cgu", 0, "_rgpd", 0, "_pc", 0), standIns.backend.getConsents(email));
        // The patient stays on the terms screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ProfileTermsOfUseFragment);
    }

    /**
     * The link in the terms text opens the server's terms page with the language as a parameter.
     */
    @Test
    public void termsLinkOpensTheServerPageInTheLanguage() {
        // The terms consent is on here, yet the privacy consent being off is enough for the terms
        // screen to show.
        WistimActivity activity = logInToTheTerms("read@example.com", true);
        // The link is a Clickify.ClickSpan inside the text; calling its onClick does what a tap on
        // it would.
        TextView terms = activity.findViewById(R.id.txt_terms_of_use);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), Clickify.ClickSpan.class)[0].onClick(terms);
        // The intent the link started, which Robolectric only records.
        Intent intent = StandIns.startedActivity(GeneralConditionsActivity.class);
        // The recorded intent is built into a real activity so its WebView's URL can be read.
        GeneralConditionsActivity page = Robolectric.buildActivity(GeneralConditionsActivity.class, intent).setup().get();

        // The backend's base URL, then /cgu/cgupatiente, then language=en, which comes from
        // Robolectric's default English locale.
        assertEquals(standIns.backend.url() + "/cgu/cgupatiente?language=en",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** A patient who has not accepted the privacy policy (nor the terms) logs in: the terms show. */
    private static WistimActivity logInToTheTerms(String email, boolean termsAccepted) {
        // The same password that changePassword gives as the current one in the success case.
        standIns.backend.addAccount(email, "oldPass123", "Claire", "Martin", "1990-04-02");
        // The first flag is the terms consent; the other two stay off, which is what keeps the
        // terms screen up after login.
        standIns.backend.setConsents(email, termsAccepted, false, false);
        // The last argument is passed to logIn as it stands.
        WistimActivity activity = StandIns.logIn(email, "oldPass123", false);
        // Login reaches the terms fragment only after the backend answers, hence the wait.
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof ProfileTermsOfUseFragment);
        // The activity now shows ProfileTermsOfUseFragment in its content area.
        return activity;
    }

    /** Accepts both consents and gives a new password in the dialog that Next opens. */
    private static void changePassword(WistimActivity activity, String currentPassword) {
        ((CheckBox) activity.findViewById(R.id.cb_terms_of_use)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cb_gdpr)).setChecked(true);
        // Next only opens the password dialog; idling the looper lets it show before
        // getLatestDialog reads it.
        activity.findViewById(R.id.btn_next).performClick();
        // Runs the posted work so the dialog opened by Next is showing.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the password one just opened; its positive button sends the three
        // fields.
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.ed_currentPassword)).setText(currentPassword);
        ((EditText) passwordDialog.findViewById(R.id.ed_newPassword)).setText("newPass456");
        ((EditText) passwordDialog.findViewById(R.id.ed_newPasswordConfirm)).setText("newPass456");
        ((AlertDialog) passwordDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Waits until the latest dialog's standard message shows exactly this text.
     */
    private static void waitForDialogSaying(String text) {
        // The condition is checked again each time the wait polls.
        StandIns.waitFor(() -> {
            // A dialog with no standard message view gives null here.
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            // A null message counts as not yet shown, so the wait goes on.
            return message != null && message.getText().toString().equals(text);
        });
    }
}
