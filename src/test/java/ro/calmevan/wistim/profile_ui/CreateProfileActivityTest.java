/*
 * Drives a complete sign-up with Robolectric, from the connection screen's button to the main
 * screen. It seeds standIns.backend with an account whose address is already taken. It then builds
 * CreateProfileActivity from the intent the connection screen started, and fills each pager page
 * by typing into its views and clicking Next. At the end it checks what the backend stored and
 * what WistimActivity holds. The static helpers type, page, pickCroppedPhoto and idle are shared
 * with EditProfileActivityTest, and every click that posts work is followed by idle so the next
 * assertion sees its effect.
 */
package ro.calmevan.wistim.profile_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageOptions;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;

import ro.calmevan.wistim.ConnectionActivity;
import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.utils.Countries;
import ro.calmevan.wistim.wistim_main_ui.ClasseurTest;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * Sign-up as a new patient does it, from the connection screen's "create profile" button through
 * the profile pages to the main screen, the backend stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateProfileActivityTest {

    /**
     * As a ClassRule, StandIns is created once for the whole class rather than per test, so
     * accounts added to standIns.backend stay there for every test of the class.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    @Test
    public void aNewPatientSignsUpAndLandsOnTheMainScreenLoggedIn() throws Exception {
        // Seeds this address so that the first attempt on page 0 meets the "e-mail in use"
        // refusal.
        standIns.backend.addAccount("taken@example.com", "secret12");
        ConnectionActivity connection = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        connection.findViewById(R.id.btn_createProfile).performClick();
        // The activity is built from the intent that the click started, as
        // StandIns.startedActivity returns it, so it gets the same extras as in the real flow.
        ActivityController<CreateProfileActivity> controller = Robolectric.buildActivity(CreateProfileActivity.class,
                StandIns.startedActivity(CreateProfileActivity.class)).setup();
        CreateProfileActivity signUp = controller.get();
        ViewPager pager = signUp.findViewById(R.id.pager);

        // The first page refuses an e-mail address in use, then a password without a digit.
        View account = page(signUp, 0);
        // The first page reports each refusal in this view, so its text is compared after every
        // attempt.
        TextView error = account.findViewById(R.id.create_account_error_textview);
        fillAccount(account, "taken@example.com", "secret12");
        assertEquals(signUp.getString(R.string.email_in_use), error.getText().toString());
        fillAccount(account, "claire@example.com", "secretpw");
        assertEquals(signUp.getString(R.string.password_invalid_criteria), error.getText().toString());
        // Both refused attempts left the pager on page 0; only the third attempt, with a free
        // address and a password that has a digit, moves it to page 1.
        assertEquals(0, pager.getCurrentItem());
        fillAccount(account, "claire@example.com", "secret12");
        assertEquals(1, pager.getCurrentItem());
        // A turn of the phone keeps the page and the account filled so far.
        signUp = controller.recreate().get();
        // recreate hands back a new activity instance with new views, so the pager must be looked
        // up again; the page index is restored from the saved state.
        pager = signUp.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());

        // Leaving the postal code fills in the town; the birthday comes from the date picker.
        View personal = page(signUp, 1);
        // Page 1 is fetched again, because recreation rebuilt its fragment and the old view is no
        // longer shown.
        type(personal, R.id.ed_lastname, "Martin");
        type(personal, R.id.ed_firstname, "Claire");
        // Choosing the country also sets the phone prefix.
        personal.findViewById(R.id.ed_adr_country).requestFocus();
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row index is looked up by name in Countries, so the click does not depend on the
        // order of the list.
        int france = Countries.getNamesList().indexOf("France");
        countries.getListView().performItemClick(null, france, france);
        countries.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's OK click posted to the main looper before the next field is
        // typed.
        idle();
        type(personal, R.id.ed_phone, "612345678");
        type(personal, R.id.ed_adr_nunber, "3");
        type(personal, R.id.ed_adr_street, "rue de la République");
        EditText postalCode = personal.findViewById(R.id.ed_adr_postal_code);
        // The postal code is typed while its field has focus, so moving the focus to the street
        // afterwards is what leaves the field.
        postalCode.requestFocus();
        postalCode.setText("69001");
        personal.findViewById(R.id.ed_adr_street).requestFocus();
        assertEquals("Lyon", ((EditText) personal.findViewById(R.id.ed_adr_city)).getText().toString());
        personal.findViewById(R.id.ed_birthday).requestFocus();
        idle();
        // The picker is a dialog fragment, found after idle by the tag string the date picker
        // library uses.
        DatePickerDialog birthday = (DatePickerDialog) signUp.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        birthday.onDayOfMonthSelected(1990, 2, 5);
        birthday.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        // This photo, picked on the personal data page, is later read back as getPhoto(...,
        // false).
        pickCroppedPhoto(signUp, personal, R.id.img_my_photo);
        // Then the lifestyle, partner and couple pages, which may stay empty; the couple page
        // takes the partner's photo.
        for (int position = 1; position < 6; position++) {
            // Each Next must move the pager by exactly one page, which this check confirms at the
            // top of the following round.
            assertEquals(position, pager.getCurrentItem());
            if (position == 5) {
                // The partner's photo is picked before Next on page 5, so it is in place when the
                // account is created.
                pickCroppedPhoto(signUp, page(signUp, 5), R.id.img_conjoint_photo);
            }
            page(signUp, position).findViewById(R.id.btn_next).performClick();
            idle();
        }

        // Next stays off until both the terms and the privacy policy are accepted.
        View terms = page(signUp, 6);
        ((CheckBox) terms.findViewById(R.id.cb_terms_of_use)).setChecked(true);
        // With only the terms ticked, Next stays disabled.
        assertFalse(terms.findViewById(R.id.btn_next).isEnabled());
        ((CheckBox) terms.findViewById(R.id.cb_gdpr)).setChecked(true);
        // This click on the last page starts account creation, the uploads and the sync in
        // CreateProfileActivity.
        terms.findViewById(R.id.btn_next).performClick();

        // WistimActivity is started only from openWistim, at the end of the creation chain, so its
        // intent is fetched before the backend is checked.
        Intent main = StandIns.startedActivity(WistimActivity.class);
        // checkPassword is given the plain password typed on page 0.
        assertTrue(standIns.backend.checkPassword("claire@example.com", "secret12"));
        // The town filled in from postal code 69001 is stored under the backend's _f_ville field.
        assertEquals("Lyon", standIns.backend.getProfile("claire@example.com").get("_f_ville").getAsString());
        // The two photo checks, false and then true, match the patient's photo picked on page 1
        // and the partner's photo picked on page 5.
        assertNotNull(standIns.backend.getPhoto("claire@example.com", false));
        assertNotNull(standIns.backend.getPhoto("claire@example.com", true));
        // Building the main screen from the intent that carries the connection is followed by
        // checks on WistimApp: the session's e-mail, and the first name typed on page 1 in the
        // stored profile.
        Robolectric.buildActivity(WistimActivity.class, main).setup();
        assertEquals("claire@example.com", WistimApp.connection.getEmail());
        assertEquals("Claire", WistimApp.profile.getPatient().getFirstName());
    }

    /**
     * setText fires the field's text watchers but moves no focus, so lookups that depend on
     * leaving a field need an explicit requestFocus, as done for the postal code.
     */
    static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static void fillAccount(View page, String email, String password) {
        // The password is typed twice, so the confirmation always matches and only the e-mail and
        // password rules can refuse.
        type(page, R.id.txt_email, email);
        type(page, R.id.txt_password, password);
        type(page, R.id.txt_password_confirmation, password);
        page.findViewById(R.id.btn_next).performClick();
        // Idles after Next so that whatever the click posted has run before the caller asserts on
        // the error text or the page.
        idle();
    }

    /**
     * Picks a photo from the gallery and crops it; the test answers for the photo picker and for
     * the cropper, which writes its square result where the app asked.
     */
    static void pickCroppedPhoto(Activity activity, View page, int photoId) throws Exception {
        ClasseurTest.forgetFileProviderRoots();
        page.findViewById(photoId).performClick();
        idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lst_options)).performItemClick(null, 0, 0);
        ShadowActivity host = shadowOf(activity);
        Uri picked = Uri.parse("content://media/picker/0/images/7");
        // The first activity started for a result is the picker; answering it with a media URI
        // makes the page start the cropper next.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent cropper = host.getNextStartedActivityForResult().intent;
        // The cropper's options tell where to write and at what size, so a blank PNG of exactly
        // outputRequestWidth by outputRequestHeight is written at customOutputUri before the
        // result is returned.
        CropImageOptions options = cropper.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE).getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        try (OutputStream out = activity.getContentResolver().openOutputStream(options.customOutputUri)) {
            Bitmap.createBitmap(options.outputRequestWidth, options.outputRequestHeight, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns RESULT_OK with the picked URI and the written file's URI, the other constructor
        // arguments left empty, then idles so the page can load the photo.
        host.receiveResult(cropper, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(picked, options.customOutputUri, null, new float[0], new Rect(), 0, new Rect(), 1)));
        idle();
    }

    /** The page at that position of a profile screen's pager. */
    static View page(FragmentActivity activity, int position) {
        // Matches pages by their own getPosition, not by the fragment manager's order, which
        // recreation and paging can change.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProfileBaseFragment && ((ProfileBaseFragment) fragment).getPosition() == position) {
                return fragment.getView();
            }
        }
        // FragmentStatePagerAdapter keeps only the pages near the current one, one on each side by
        // default, so a page further away fails here instead of returning null.
        throw new AssertionError("no page " + position);
    }

    static void idle() {
        // Runs the tasks queued on the main looper now, so the work posted by clicks and focus
        // changes has run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
