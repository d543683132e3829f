/*
 * Checks the home's daily treatment pager and the day's treatment screen in WistimActivity, each
 * test logging in a fresh account that enterTreatment fills in standIns.backend. Tests log in
 * without a subscription, which blurs the list, or through logInSubscribed; openToday then presses
 * the see-treatment button to reach the day's list. Screens are read through texts, which idles
 * the main looper and gathers visible TextViews, and shown, which finds the visible copy of an id
 * among recycled rows. Started intents come from the application's shadow, and started skips those
 * that do not match. Backend getters confirm what the app sent: seen and validated days, BHCG
 * results.
 */
package ro.calmevan.wistim.wistim_main_ui.Treatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.data_model.MedicamentV3;
import ro.calmevan.wistim.data_sets.MedicamentV3DS;
import ro.calmevan.wistim.hipay.MySubscriptionActivity;
import ro.calmevan.wistim.wistim_main_ui.VideoActivity;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * Today's treatment on the home and a day's treatment, as a patient reaches them after logging in,
 * with what a doctor entered in the backend stand-in: two medicaments and an appointment today,
 * one medicament tomorrow.
 */
@RunWith(RobolectricTestRunner.class)
public class TreatmentTest {

    /**
     * Shared by every test; the backend keeps accounts between tests, which is why each test gets
     * a new address.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    private static int accounts;
    private String email;
    /**
     * LocalDate.toString gives the ISO year-month-day form that the backend calls here take and
     * that the stored results are compared with.
     */
    private final String today = LocalDate.now().toString();

    @Before
    public void enterTreatment() {
        // The counter is raised before use, so numbering starts at 1.
        email = "treatment" + (++accounts) + "@example.com";
        standIns.backend.addAccount(email, "Secret123!", "Claire", "Martin", "1990-04-02");
        standIns.backend.linkDoctor(email, 101, 1);
        // Two medicaments today and one tomorrow, each given by the backend's medicament id and
        // the dose text shown with it.
        standIns.backend.addMedicament(email, today, 201, "150 IU in the evening");
        standIns.backend.addMedicament(email, today, 203, "0.25 mg in the morning");
        standIns.backend.addMedicament(email, LocalDate.now().plusDays(1).toString(), 204, "250 µg at 22:00");
        // A 9:30 "echo" appointment, shown on the home as "09h30" and "Ultrasound".
        standIns.backend.addAppointment(email, today, 9, 30, "echo", null);
    }

    @Test
    public void homeShowsTodaysTreatmentAndTomorrowsOnSwipe() {
        WistimActivity activity = logInSubscribed();

        // The appointment's time and label show only when the list is not blurred, hence the
        // subscribed login.
        assertTrue(texts(activity.findViewById(R.id.elv_traitement)).containsAll(List.of("09h30", "Ultrasound")));
        assertEquals(List.of("Follitropin alfa", "Ganirelix"), medicaments(activity));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(5001);
        // Page 5001 is the one the test expects to show tomorrow's single medicament, without
        // today's appointment.
        assertEquals(List.of("Choriogonadotropin alfa"), medicaments(activity));
        assertFalse(texts(activity.findViewById(R.id.elv_traitement)).contains("Ultrasound"));
    }

    @Test
    public void withoutSubscriptionTheListIsBlurredAndTheDialogLeadsToTheSubscription() {
        // No setSubscription call, so the account logs in unsubscribed.
        WistimActivity activity = StandIns.logIn(email, "Secret123!", false);

        // Blurred: the appointment's label is not among the visible texts.
        assertFalse(texts(activity.findViewById(R.id.elv_traitement)).contains("Ultrasound"));
        activity.findViewById(R.id.btn_see_treatment).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_subscription_required_to_view_treatment),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The returned intent is not used; the call is there for StandIns.startedActivity to find
        // MySubscriptionActivity among the started screens.
        StandIns.startedActivity(MySubscriptionActivity.class);
    }

    @Test
    public void aTapOnABlurredAppointmentOpensNothing() {
        // A second appointment, with advice text, so its row has the advice icon.
        standIns.backend.addAppointment(email, today, 11, 0, "echo", "Come with a full bladder");
        WistimActivity activity = StandIns.logIn(email, "Secret123!", false);
        // texts is called only for its idle, letting the list lay out before shown looks for the
        // icon.
        texts(activity.findViewById(R.id.elv_traitement));
        View advices = shown(activity.findViewById(R.id.elv_traitement), R.id.img_advices);
        // Drains the intents started so far, so the final check sees only what the tap starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the activities started before the tap
        }

        // The finger lands where the advice icon sits, under the blurred picture of its row.
        int[] at = new int[2];
        advices.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // The centre of the icon, in window coordinates.
        float x = at[0] + advices.getWidth() / 2f, y = at[1] + advices.getHeight() / 2f;
        // A real touch through the activity rather than performClick, so whatever covers the row
        // gets the event first.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point: a tap, not a drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is started by the tap.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void openingTheDaysTreatmentShowsItAndMarksItSeen() {
        WistimActivity activity = openToday();

        assertTrue(texts(activity.findViewById(R.id.lst_traitement))
                .containsAll(List.of("Follitropin alfa", "150 IU in the evening", "Ganirelix")));
        // Opening the day is enough for the backend to record it seen.
        StandIns.waitFor(() -> standIns.backend.getSeenTreatmentDays(email).contains(today));

        // Back home, the day's medicaments show unblurred (the first one fits on the screen).
        StandIns.waitFor(() -> MedicamentV3DS.getInstance().findByDate(today).get(0).isSeen());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(texts(activity.findViewById(R.id.elv_traitement)).containsAll(List.of("Follitropin alfa", "150 IU in the evening")));
    }

    @Test
    public void validatingTheDayRecordsItAndTintsTheButton() {
        WistimActivity activity = openToday();
        Button validate = activity.findViewById(R.id.btn_validate_treatment);
        // Before validation the background carries a dark red SRC_OVER filter; assertEquals relies
        // on PorterDuffColorFilter comparing by colour and mode, so a new filter from tint can be
        // compared with the button's.
        assertEquals(tint(activity, R.color.color_dark_red), validate.getBackground().getColorFilter());

        validate.performClick();
        StandIns.waitFor(() -> standIns.backend.getValidatedTreatmentDays(email).contains(today));
        // equals is called on the expected filter, so a button with no filter makes the check
        // false instead of throwing.
        StandIns.waitFor(() -> tint(activity, R.color.color_accent_prod).equals(validate.getBackground().getColorFilter()));
    }

    @Test
    public void addingAnAlarmHandsTheDayToTheCalendar() {
        WistimActivity activity = openToday();
        shadowOf(activity).clickMenuItem(R.id.action_add_alarm);
        // The add-alarm action sends an ACTION_INSERT intent to the calendar; started skips other
        // intents started before it.
        Intent calendar = started(intent -> Intent.ACTION_INSERT.equals(intent.getAction()));
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        // EXTRA_EVENT_BEGIN_TIME is epoch milliseconds; read in the device's zone it must fall on
        // today. A missing extra gives 0, the epoch start, which fails.
        assertEquals(LocalDate.now(), LocalDate.ofInstant(Instant.ofEpochMilli(
                calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)), ZoneId.systemDefault()));
    }

    @Test
    public void aMedicamentsPhotoPlaysItsVideoInYouTubeOrAsksToInstallIt() {
        WistimActivity activity = openToday();
        ListView list = activity.findViewById(R.id.lst_traitement);
        // texts is called for its idle, so the rows are laid out before row 0 is read.
        texts(list);
        View photo = list.getChildAt(0).findViewById(R.id.img_medicament);

        photo.performClick();
        assertEquals("market://details?id=com.google.android.youtube",
                started(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).getDataString());

        installYouTube();
        photo.performClick();
        // With the app present the tap starts VideoActivity with the video id under extraVideoId.
        Intent video = StandIns.startedActivity(VideoActivity.class);
        assertEquals("fOlLiTrOp01", video.getStringExtra("extraVideoId"));
        // VideoActivity is built here; on setup it hands the id to the YouTube package as a
        // vnd.youtube: URI and finishes.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        assertEquals("vnd.youtube:fOlLiTrOp01",
                started(intent -> "com.google.android.youtube".equals(intent.getPackage())).getDataString());
        assertTrue(player.isFinishing());
    }

    @Test
    public void anAlternativeMedicamentOpensInItsList() {
        WistimActivity activity = openToday();
        ListView list = activity.findViewById(R.id.lst_traitement);
        texts(list);

        // A tap on the first medicament row opens its alternatives.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The alternative is listed with the dose text of the row tapped, "150 IU in the evening".
        assertTrue(texts(activity.findViewById(R.id.alternatives_recycle_view))
                .containsAll(List.of("Follitropin beta", "150 IU in the evening")));
    }

    @Test
    public void aBhcgResultIsSentAndStored() {
        // A BHCG appointment today adds a row where a result can be entered.
        standIns.backend.addAppointment(email, today, 8, 0, "bhcg", null);
        WistimActivity activity = logInSubscribed();
        texts(activity.findViewById(R.id.elv_traitement));

        // shown finds the visible bhcg_description among recycled rows.
        shown(activity.findViewById(R.id.elv_traitement), R.id.bhcg_description).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_bhcg_value)).setText("125");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        StandIns.waitFor(() -> !standIns.backend.getBhcgResults(email).isEmpty());
        JsonObject result = standIns.backend.getBhcgResults(email).get(0);
        // The result reaches the backend with today's date under date_ and the typed number under
        // value_.
        assertEquals(today, result.get("date_").getAsString());
        assertEquals(125, result.get("value_").getAsInt());
        // The entry dialog gives way to a success message dialog.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(activity.getString(R.string.bhcg_sent_succesfully),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aBhcgResultTheServerRefusesShowsWhyAndAsksAgain() {
        // This BHCG appointment is tomorrow, so a result for it is dated in the future.
        standIns.backend.addAppointment(email, LocalDate.now().plusDays(1).toString(), 8, 0, "bhcg", null);
        WistimActivity activity = logInSubscribed();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(5001);
        texts(activity.findViewById(R.id.elv_traitement));

        shown(activity.findViewById(R.id.elv_traitement), R.id.bhcg_description).performClick();
        // A number too large for the field's type is asked again without a request.
        AlertDialog tooLarge = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) tooLarge.findViewById(R.id.ed_bhcg_value)).setText("99999999999");
        tooLarge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        // A different dialog object shows the entry was opened anew, not left open.
        assertNotSame(tooLarge, entry);
        ((EditText) entry.findViewById(R.id.ed_bhcg_value)).setText("125");
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != entry);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The date of the result can't be in the future",
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the refusal is dismissed the entry dialog shows again, found by its value field.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ed_bhcg_value));
        // Neither attempt stored a result.
        assertTrue(standIns.backend.getBhcgResults(email).isEmpty());
    }

    @Test
    public void anEmptyDayCantBeOpenedAndTomorrowsTreatmentCantBeValidatedYet() {
        WistimActivity activity = logInSubscribed();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Page 5002 is a day with nothing entered, so its see-treatment button is disabled.
        pager.setCurrentItem(5002);
        assertFalse(activity.findViewById(R.id.btn_see_treatment).isEnabled());

        pager.setCurrentItem(5001);
        activity.findViewById(R.id.btn_see_treatment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(activity.findViewById(R.id.lst_traitement)).contains("Choriogonadotropin alfa"));
        // Tomorrow's day opens, but its validate button stays disabled.
        assertFalse(activity.findViewById(R.id.btn_validate_treatment).isEnabled());
    }

    private WistimActivity logInSubscribed() {
        // The subscription is set before login, so the app finds it when the account loads.
        standIns.backend.setSubscription(email, 1);
        return StandIns.logIn(email, "Secret123!", false);
    }

    /** Logs in with a subscription and opens today's treatment from the home. */
    private WistimActivity openToday() {
        WistimActivity activity = logInSubscribed();
        activity.findViewById(R.id.btn_see_treatment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PorterDuffColorFilter tint(WistimActivity activity, int color) {
        // The filter the checks expect: the colour resource resolved through the activity, in
        // SRC_OVER mode.
        return new PorterDuffColorFilter(activity.getColor(color), PorterDuff.Mode.SRC_OVER);
    }

    /** The YouTube app, as the device would have it: a package with a launcher activity. */
    private static void installYouTube() {
        // Registers a launcher activity for the package with the shadow package manager, so a
        // launcher lookup for com.google.android.youtube finds it.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.google.android.youtube";
        launcher.activityInfo.name = "com.google.android.youtube.HomeActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.google.android.youtube"),
                launcher);
    }

    /** The next started activity that matches, passing over the others started before it. */
    private static Intent started(Predicate<Intent> matches) {
        // A one-element array lets the lambda keep the intent it pulled, as a local captured by a
        // lambda must be effectively final.
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent and drops it if it does not match, so the
        // intents passed over are used up.
        StandIns.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && matches.test(next[0]));
        return next[0];
    }

    /** The names of the medicaments the home lists for the selected day. */
    private static List<String> medicaments(WistimActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The medicaments are read from group 1 of the adapter; null children are skipped.
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.elv_traitement)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(1); i++) {
            MedicamentV3 medicament = (MedicamentV3) adapter.getChild(1, i);
            if (medicament != null) {
                names.add(medicament.getName());
            }
        }
        return names;
    }

    /** The shown view with the id under the view (rows recycle the same ids). */
    private static View shown(View view, int id) {
        // A hidden view hides its whole subtree, so the search stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        // The loop condition checks ViewGroup first, so a plain view ends the search at once; the
        // search is depth-first, so the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the visible TextViews under the view, once the screen is laid out. */
    static List<String> texts(View view) {
        // Runs 100 ms of main-looper time first, for posted and slightly delayed layout work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden subtrees are skipped, so texts under a non-visible parent are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view's own text comes before its children's, giving depth-first, top-to-bottom order;
        // Button and EditText count as TextView here.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
