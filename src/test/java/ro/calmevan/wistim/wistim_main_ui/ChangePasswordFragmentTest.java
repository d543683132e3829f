/*
 * Tests the password change screen that the backend can demand at login. logInToTheChangeScreen
 * creates an account with oldPass123, marks the change as required and waits for
 * ChangePasswordFragment. fill types the three fields, presses the submit button and idles the
 * main looper. The tests check the local checks, the rule before the confirmation, then what the
 * backend holds afterwards, and that back, up and the forgot link behave as they should while the
 * change is still required.
 */
package ro.calmevan.wistim.wistim_main_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;

/**
 * The server asks for a new password, so the home opens the change screen after login; the
 * new password must follow the rule and match its confirmation, and reaches the server hashed.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFragmentTest {

    /**
     * One backend for the class; each test uses its own email.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    /**
     * The local errors first, then a valid change that reaches the backend.
     */
    @Test
    public void requiredChangeIsCheckedThenSent() {
        // The fragment is already on screen when the helper returns.
        WistimActivity activity = logInToTheChangeScreen("change@example.com");
        // The error view that both local checks write into.
        TextView error = activity.findViewById(R.id.error_message);

        // "short1" is 6 characters, under the 8 that the rule asks for, so it fails even though it
        // has a letter and a digit.
        fill(activity, "oldPass123", "short1", "short1");
        // Checked without waiting, so this error comes from the screen itself and not from the
        // server.
        assertEquals(activity.getString(R.string.password_invalid_criteria), error.getText().toString());
        // The password is valid but the confirmation differs in its last digit.
        fill(activity, "oldPass123", "newPass456", "newPass457");
        // The confirmation check is the one that now fails.
        assertEquals(activity.getString(R.string.pass_confirmation_not_matching), error.getText().toString());

        // Valid and matching, so this time the change goes to the backend.
        fill(activity, "oldPass123", "newPass456", "newPass456");
        // The fragment is replaced only once the backend has accepted the change.
        StandIns.waitFor(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof ChangePasswordFragment));
        // The backend now accepts the new password.
        assertTrue(standIns.backend.checkPassword("change@example.com", "newPass456"));
    }

    /**
     * A refused change, and no way to leave while the change is still required.
     */
    @Test
    public void wrongCurrentPasswordAndBackAreRefusedWhileRequired() {
        // Its own email, so its password is not shared with the other tests.
        WistimActivity activity = logInToTheChangeScreen("stay@example.com");

        // A wrong current password passes the local checks, and the backend refuses the change.
        fill(activity, "notMine123", "newPass456", "newPass456");
        // The screen's error view, checked here for the backend's refusal.
        TextView error = activity.findViewById(R.id.error_message);
        // The refusal arrives with the server's answer, hence the wait.
        StandIns.waitFor(() -> error.getText().toString().equals(activity.getString(R.string.password_invalid)));
        // Back while the change is required gives a toast and keeps the screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The toast shows after back is handled, so its text is waited for.
        StandIns.waitFor(() -> activity.getString(R.string.password_change_is_required).equals(ShadowToast.getTextOfLatestToast()));
        // The change screen is still in the content area.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ChangePasswordFragment);
        // The old password still works, so the refused change altered nothing.
        assertTrue(standIns.backend.checkPassword("stay@example.com", "oldPass123"));
    }

    /**
     * The up arrow is refused just as back is.
     */
    @Test
    public void upKeepsTheChangeScreenWhileRequired() {
        // Its own email, so this test's account is new.
        WistimActivity activity = logInToTheChangeScreen("up@example.com");

        // android.R.id.home is the action bar's up arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The same required-change toast as for back.
        StandIns.waitFor(() -> activity.getString(R.string.password_change_is_required).equals(ShadowToast.getTextOfLatestToast()));
        // The screen stays.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ChangePasswordFragment);
    }

    /**
     * The forgot link asks the backend to send the reset mail.
     */
    @Test
    public void forgotPasswordSendsTheMail() {
        // The request is checked by this email.
        WistimActivity activity = logInToTheChangeScreen("forgot@example.com");

        // No address is typed, so the reset request goes for the logged-in account's email.
        activity.findViewById(R.id.txt_forgotPassword).performClick();
        // The request reaches the backend's list after the call, hence the wait.
        StandIns.waitFor(() -> standIns.backend.getPasswordResetRequests().contains("forgot@example.com"));
    }

    /** A patient whose password the server wants changed logs in: the change screen opens. */
    private static WistimActivity logInToTheChangeScreen(String email) {
        // The same password that fill gives as the current one in the success case.
        standIns.backend.addAccount(email, "oldPass123", "Claire", "Martin", "1990-04-02");
        // With this flag set, login leads to the change screen.
        standIns.backend.setPasswordChangeRequired(email, true);
        // The last argument is passed to logIn as it stands.
        WistimActivity activity = StandIns.logIn(email, "oldPass123", false);
        // The change screen opens only after login completes.
        StandIns.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof ChangePasswordFragment);
        // The activity now shows ChangePasswordFragment.
        return activity;
    }

    /**
     * Types the current, new and confirmation fields and submits them.
     */
    private static void fill(WistimActivity activity, String current, String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.ed_current_password)).setText(current);
        ((EditText) activity.findViewById(R.id.ed_new_password)).setText(password);
        ((EditText) activity.findViewById(R.id.ed_new_password_confirmation)).setText(confirmation);
        // R.id.button is the screen's submit button.
        activity.findViewById(R.id.button).performClick();
        // ButterKnife takes one click per frame: let the looper run before the next one.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
