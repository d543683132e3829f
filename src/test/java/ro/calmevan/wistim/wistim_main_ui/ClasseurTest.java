/*
 * Drives the main activity under Robolectric as a logged-in patient, against the backend held by
 * the class rule, where each test first seeds an account and files. The tests open the binder's
 * category list, enter a category's grid, then view, upload or delete files, and check both the
 * screen and what the backend recorded. Before each test the local database is emptied and
 * FileProvider's root cache cleared, and a shared counter gives every test its own account. The
 * helpers chain in UI order: openBinder before positionOf, openCategory before labels or grid
 * clicks, and addFileFromDevice leaves the properties dialog open for the test to finish.
 */
package ro.calmevan.wistim.wistim_main_ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.data_model.FileCategory;
import ro.calmevan.wistim.data_sets.MedicalRecordFileDS;
import ro.calmevan.wistim.utils.Db;
import ro.calmevan.wistim.utils.Paths;

/**
 * The medical binder as a patient uses it after logging in: the categories with their counts, a
 * category's files, viewing, uploading and deleting them, with the files the team put in the
 * stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ClasseurTest {

    /**
     * Shared by every test: its backend field is where tests add accounts and files and read back
     * what the app uploaded, marked received or deleted.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    /**
     * Static, so the numbers keep rising across tests and no two tests share an account in the
     * rule's backend.
     */
    private static final AtomicInteger accounts = new AtomicInteger();

    /** The data sets outlive a test in this JVM: start each from an empty device, as after Db.cleanup. */
    @Before
    public void emptyDevice() throws Exception {
        // Wipes the local data sets so files seeded or downloaded by an earlier test do not show
        // up in counts or grids.
        Db.cleanup(RuntimeEnvironment.getApplication());
        // Must run before any test opens a file, otherwise a content Uri could resolve against an
        // earlier test's folders.
        forgetFileProviderRoots();
    }

    /**
     * FileProvider keeps the roots it resolved in a static cache, which outlives a test in this JVM
     * while each test gets new app folders.
     */
    public static void forgetFileProviderRoots() throws Exception {
        // Reads a private static field by reflection; if FileProvider has no such field,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A new patient of Dr Dupré (or of no doctor), with an account of its own in the stand-in. */
    private static String newPatient(boolean withDoctor) {
        // incrementAndGet gives 1 for the first account and 2 for the next, so each email is
        // unique within the run.
        String email = "binder" + accounts.incrementAndGet() + "@example.org";
        // All patients get the same password and identity; only the email tells them apart, and
        // every test logs in with that password.
        standIns.backend.addAccount(email, "secret1", "Claire", "Martin", "1990-04-02");
        if (withDoctor) {
            // Without this doctor link the upload ends in the no-doctor message instead of
            // reaching the server.
            standIns.backend.linkDoctor(email, 101, 1);
        }
        return email;
    }

    private static long addFile(String email, FileCategory category, String label, String content) {
        // The file name is the label with spaces turned to underscores plus .pdf, and every seeded
        // file gets the same exam date; the returned id is the server's, which the delete test
        // compares with.
        return standIns.backend.addFile(email, category.getIndex(), label, label.replace(' ', '_') + ".pdf",
                content.getBytes(StandardCharsets.UTF_8), "2024-03-05");
    }

    private static ListView openBinder(WistimActivity activity) {
        // The wait is needed because the fragment's list view exists only after the menu click has
        // switched screens.
        shadowOf(activity).clickMenuItem(R.id.action_classeur);
        StandIns.waitFor(() -> activity.findViewById(R.id.lst_categories) != null);
        return activity.findViewById(R.id.lst_categories);
    }

    private static int positionOf(ListView list, FileCategory category) {
        // Scans adapter items rather than visible rows, so an off-screen category is still found;
        // the match uses ==, so the wrapper must hold the same FileCategory instance.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ClasseurFragment.FileCategoryWrapper) list.getAdapter().getItem(i)).getFileCategory() == category) {
                return i;
            }
        }
        // Fails with the category's name instead of returning a position the click would then
        // miss.
        throw new AssertionError(category + " not listed");
    }

    /** Taps the category in the binder and waits until its screen shows that many files. */
    private static RecyclerView openCategory(WistimActivity activity, FileCategory category, int files) {
        ListView list = openBinder(activity);
        int position = positionOf(list, category);
        // performItemClick needs a view, so one is built from the adapter for that position, and
        // the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        StandIns.waitFor(() -> activity.findViewById(R.id.recycler_view_files) != null);
        RecyclerView grid = activity.findViewById(R.id.recycler_view_files);
        // Waits for both the adapter count and the laid-out children, because labels and clicks
        // read child views; with zero files it waits for an empty grid.
        StandIns.waitFor(() -> grid.getAdapter().getItemCount() == files && grid.getChildCount() == files);
        return grid;
    }

    private static List<String> labels(RecyclerView grid) {
        List<String> labels = new ArrayList<>();
        // Reads only laid-out children in their order, so the list follows the grid's on-screen
        // order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.txt_file_name)).getText().toString());
        }
        return labels;
    }

    private static AlertDialog latestDialog() {
        // A dialog still being dismissed, or one that is not an AlertDialog, does not end the
        // wait.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The next activity the app started with this action, skipping others (the doctor choice). */
    static Intent nextStarted(String action) {
        // A one-element array lets the lambda store the match, since captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        StandIns.waitFor(() -> {
            // Each poll consumes one started intent; those with another action are dropped, so
            // they are also gone for later calls.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && action.equals(intent.getAction())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What a viewer app reads through the content:// Uri the app handed it. */
    static String readAsViewer(Intent view) throws Exception {
        Uri uri = view.getData();
        // The viewer must get a content Uri from this app's FileProvider authority with read
        // permission granted, not a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("ro.calmevan.wistim.fileprovider", uri.getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Goes through the app's ContentResolver and so through FileProvider, which depends on the
        // roots cleared before the test.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void binderShowsEachCategoryWithItsCountAndNewFiles() {
        // Three files over two categories give counts of 2, 1 and 0, and 3 new files in the menu
        // title.
        String email = newPatient(true);
        addFile(email, FileCategory.PRESCRIPTIONS, "Stimulation", "a");
        addFile(email, FileCategory.PRESCRIPTIONS, "Progesterone", "b");
        addFile(email, FileCategory.ECHOGRAPHY, "Day 8", "c");
        WistimActivity activity = StandIns.logIn(email, "secret1", false);

        ListView list = openBinder(activity);

        // The badge equals the total because none of the files has been opened yet; an empty
        // category hides its badge but keeps its space (INVISIBLE, not GONE).
        assertCounts(list, FileCategory.PRESCRIPTIONS, "2", "2", View.VISIBLE);
        assertCounts(list, FileCategory.ECHOGRAPHY, "1", "1", View.VISIBLE);
        assertCounts(list, FileCategory.REPORTS, "0", "0", View.INVISIBLE);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_classeur).getTitle().toString().endsWith("(3)"));
    }

    private static void assertCounts(ListView list, FileCategory category, String total, String badge, int badgeVisibility) {
        // Builds a fresh row for the category instead of reading the list's children, so the check
        // works without layout.
        View row = list.getAdapter().getView(positionOf(list, category), null, list);
        assertEquals(total, ((TextView) row.findViewById(R.id.txt_file_count)).getText().toString());
        TextView txtBadge = row.findViewById(R.id.txt_badge);
        assertEquals(badge, txtBadge.getText().toString());
        assertEquals(badgeVisibility, txtBadge.getVisibility());
    }

    @Test
    public void categoryListsItsFilesAndMarksThemSeen() {
        String email = newPatient(true);
        addFile(email, FileCategory.PRESCRIPTIONS, "Stimulation", "a");
        addFile(email, FileCategory.PRESCRIPTIONS, "Progesterone", "b");
        WistimActivity activity = StandIns.logIn(email, "secret1", false);

        RecyclerView grid = openCategory(activity, FileCategory.PRESCRIPTIONS, 2);

        // Expected in the order the files were seeded.
        assertEquals(Arrays.asList("Stimulation", "Progesterone"), labels(grid));
        // Opening the category marks every file received on the server; both checks poll because
        // the updates arrive asynchronously.
        StandIns.waitFor(() -> standIns.backend.getFiles(email).stream().allMatch(f -> f.get("received").getAsInt() == 1));
        // Once nothing is new, the title loses its count and is just the binder string.
        StandIns.waitFor(() -> shadowOf(activity).getOptionsMenu().findItem(R.id.action_classeur).getTitle()
                .toString().equals(activity.getString(R.string.classeur)));
    }

    @Test
    public void viewingAFileHandsItsBytesToAViewer() throws Exception {
        String email = newPatient(true);
        // Content starts like a PDF and is compared in full once the viewer reads it.
        addFile(email, FileCategory.ECHOGRAPHY, "Day 8", "%PDF-1.4 day eight");
        WistimActivity activity = StandIns.logIn(email, "secret1", false);
        RecyclerView grid = openCategory(activity, FileCategory.ECHOGRAPHY, 1);

        // Tapping the only cell makes the app fetch the file and start a view activity.
        grid.getChildAt(0).performClick();

        Intent view = nextStarted(Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        assertEquals("%PDF-1.4 day eight", readAsViewer(view));
    }

    /** Adds a file from the device through the menu; the host's document picker answers with it. */
    private static AlertDialog addFileFromDevice(WistimActivity activity, String fileName, String label) throws Exception {
        // The add menu shows a choice of source; item 0 launches the document picker, as the
        // action check below confirms.
        shadowOf(activity).clickMenuItem(R.id.action_add_file);
        AlertDialog source = latestDialog();
        source.getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        // Assigning inside the condition keeps the picker's intent for the result call.
        StandIns.waitFor(() -> (picker[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker[0].intent.getAction());
        // The picked document is a real file in the cache folder so the app can read bytes through
        // its file Uri.
        File scan = new File(activity.getCacheDir(), fileName);
        Files.write(scan.toPath(), "%PDF-1.4 my scan".getBytes(StandardCharsets.UTF_8));
        // Answers the picker as the host would, which opens the properties dialog for the name and
        // exam date.
        shadowOf(activity).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(scan)));

        AlertDialog properties = latestDialog();
        ((EditText) properties.findViewById(R.id.ed_file_name)).setText(label);
        return properties;
    }

    @Test
    public void uploadingAFileWithANameAndExamDateReachesTheServer() throws Exception {
        String email = newPatient(true);
        WistimActivity activity = StandIns.logIn(email, "secret1", false);
        // The grid starts empty and is kept to watch the upload appear.
        RecyclerView grid = openCategory(activity, FileCategory.REPORTS, 0);
        AlertDialog properties = addFileFromDevice(activity, "scan.pdf", "Transfer report");

        properties.findViewById(R.id.field_file_date).performClick();
        DatePickerDialog[] picker = new DatePickerDialog[1];
        StandIns.waitFor(() -> (picker[0] = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("DatePickerDialog")) != null);
        // The month argument is zero-based, so index 2 shows as 03, in day-month-year order, while
        // the server gets year-month-day.
        picker[0].onDayOfMonthSelected(2024, 2, 5);
        // Passes the chosen day to the listener that writes the date field.
        picker[0].notifyOnDateListener();
        assertEquals("05-03-2024", ((TextView) properties.findViewById(R.id.field_file_date)).getText().toString());
        properties.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StandIns.waitFor(() -> standIns.backend.getFiles(email).size() == 1);
        JsonObject uploaded = standIns.backend.getFiles(email).get(0);
        // _id_exam carries the category index.
        assertEquals(FileCategory.REPORTS.getIndex(), uploaded.get("_id_exam").getAsInt());
        assertEquals("Transfer report", uploaded.get("_libelle").getAsString());
        assertEquals("2024-03-05", uploaded.get("_exam_date").getAsString());
        // The server's copy must equal the bytes written to the cache file.
        assertArrayEquals("%PDF-1.4 my scan".getBytes(StandardCharsets.UTF_8),
                standIns.backend.getFileContent(email, uploaded.get("_id").getAsLong()));
        // img_synced turns visible once the row's file has reached the server.
        StandIns.waitFor(() -> grid.getChildCount() == 1
                && grid.getChildAt(0).findViewById(R.id.img_synced).getVisibility() == View.VISIBLE);
        assertEquals(Collections.singletonList("Transfer report"), labels(grid));
    }

    @Test
    public void aFileWithoutAnExtensionIsUploadedToo() throws Exception {
        String email = newPatient(true);
        WistimActivity activity = StandIns.logIn(email, "secret1", false);
        openCategory(activity, FileCategory.REPORTS, 0);

        // The picked file name has no dot, yet its bytes must still be sent.
        addFileFromDevice(activity, "scan", "Transfer report").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StandIns.waitFor(() -> standIns.backend.getFiles(email).size() == 1);
        assertArrayEquals("%PDF-1.4 my scan".getBytes(StandardCharsets.UTF_8),
                standIns.backend.getFileContent(email, standIns.backend.getFiles(email).get(0).get("_id").getAsLong()));
    }

    @Test
    public void afterAFileIsPickedLaterReturnsStillBringTheTeamsFiles() throws Exception {
        String email = newPatient(true);
        // The activity from logIn is left aside; a second one is built so its controller can pause
        // and resume it.
        StandIns.logIn(email, "secret1", false);
        ActivityController<WistimActivity> controller = Robolectric.buildActivity(WistimActivity.class).setup();
        WistimActivity activity = controller.get();
        RecyclerView grid = openCategory(activity, FileCategory.REPORTS, 0);
        addFileFromDevice(activity, "scan.pdf", "Transfer report").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> standIns.backend.getFiles(email).size() == 1);
        // Simulates the return from the picker after the upload has finished.
        controller.pause().resume(); // back from the document picker

        // A file the team adds afterwards must reach the grid on the next return, giving two
        // items.
        addFile(email, FileCategory.REPORTS, "Embryo report", "c");
        controller.pause().resume();
        StandIns.waitFor(() -> grid.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aPatientWithoutADoctorIsToldSoOnUpload() throws Exception {
        String email = newPatient(false);
        WistimActivity activity = StandIns.logIn(email, "secret1", false);
        RecyclerView grid = openCategory(activity, FileCategory.REPORTS, 0);
        AlertDialog properties = addFileFromDevice(activity, "scan.pdf", "Transfer report");

        properties.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits for a new dialog that is not the properties one.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != properties && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.no_doctor_selected), message.getText().toString());
        // The file must be kept neither in the grid nor on the server.
        assertEquals(0, grid.getAdapter().getItemCount());
        assertTrue(standIns.backend.getFiles(email).isEmpty());
    }

    @Test
    public void deletingSendsTheSelectionAndKeepsWhatTheServerDidNotDelete() {
        String email = newPatient(true);
        // Both server ids are kept: only the first is expected in the delete request's result.
        long first = addFile(email, FileCategory.PRESCRIPTIONS, "Stimulation", "a");
        long second = addFile(email, FileCategory.PRESCRIPTIONS, "Progesterone", "b");
        WistimActivity activity = StandIns.logIn(email, "secret1", false);
        RecyclerView grid = openCategory(activity, FileCategory.PRESCRIPTIONS, 2);
        // The first one is viewed, so it is on the phone too.
        grid.getChildAt(0).performClick();
        nextStarted(Intent.ACTION_VIEW);
        // Finds the local record of the viewed file by its server id and turns its stored path
        // into a device path.
        File onPhone = new File(Paths.getLocalPath(activity, MedicalRecordFileDS.getInstance()
                .findByCategoryId(FileCategory.PRESCRIPTIONS.getIndex()).stream()
                .filter(file -> file.getServerId() == first).findFirst().get().getPath()));
        assertTrue(onPhone.exists());
        // Meanwhile the team removes the second one, so the server can no longer delete it.
        standIns.backend.removeFile(email, second);

        // Enters delete mode; the wait for the selection marks ensures clicks now select instead
        // of opening files.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        StandIns.waitFor(() -> grid.getChildAt(0).findViewById(R.id.img_selected).getVisibility() == View.VISIBLE);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        // This button confirms the selection, then the dialog's positive button sends the request.
        activity.findViewById(R.id.button).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server deleted only the first file, so the second stays in the grid, the first's
        // local copy is removed and a message explains it.
        StandIns.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(Collections.singletonList(first), standIns.backend.getDeletedFileIds(email));
        assertFalse(onPhone.exists());
        StandIns.waitFor(() -> grid.getChildCount() == 1);
        assertEquals(Collections.singletonList("Progesterone"), labels(grid));
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.cannot_delete_files_message), message.getText().toString());
    }
}
