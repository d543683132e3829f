/*
 * Drives the information sheet screens and the doctor's documents through the main menu. Each test
 * logs in a new account from logInNewPatient, opens a screen, and waits on the fragment in the
 * content area through shown(). assertTitles polls titles(), which reads the attached rows, while
 * moving the main looper on 16 ms at a time so that the RecyclerView lays out. Attachments are
 * checked through ClasseurTest.nextStarted for the ACTION_VIEW intent and readAsViewer for the
 * file behind it. The last test fills an InfoFilesAdapter directly with its own items, with no
 * backend and no login.
 */
package ro.calmevan.wistim.wistim_main_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.custom_widgets.InfoFileCategoriesCarouselView;
import ro.calmevan.wistim.data_model.InfoFile;

/**
 * The information sheets and the doctor's documents as a patient reads them after logging in,
 * with the clinic's sheets and Dr Dupré's documents that the stand-in backend holds.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoFilesTest {

    /**
     * One backend for the class, which is why every login needs a new email.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    /**
     * Numbers the accounts in this class's backend, so each test gets a new one: reader1@, then
     * reader2@, and so on.
     */
    private static final AtomicInteger accounts = new AtomicInteger();

    /**
     * Runs before each test.
     */
    @Before
    public void newDevice() throws Exception {
        // Called before any login or file opening in the test.
        ClasseurTest.forgetFileProviderRoots();
    }

    /**
     * Creates and logs in a new patient linked to a doctor.
     */
    private static WistimActivity logInNewPatient() {
        String email = "reader" + accounts.incrementAndGet() + "@example.org";
        // The password that logIn uses below.
        standIns.backend.addAccount(email, "secret1", "Claire", "Martin", "1990-04-02");
        // Every account is linked the same way, including the one in the doctor's documents test.
        standIns.backend.linkDoctor(email, 101, 1);
        // The last argument is passed to logIn as it stands.
        return StandIns.logIn(email, "secret1", false);
    }

    /**
     * The fragment that is now in the main activity's content area.
     */
    private static Fragment shown(WistimActivity activity) {
        // The content area's current fragment, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Waits until the list shows these titles, in this order, letting frames lay it out. */
    private static void assertTitles(RecyclerView list, String... expected) {
        // The whole condition, frame and comparison, runs again on each poll.
        StandIns.waitFor(() -> {
            // 16 ms is about one frame at 60 Hz; each poll moves the looper's clock on by that
            // much so that layout and posted updates run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Order matters, since Arrays.asList is compared element by element.
            return titles(list).equals(Arrays.asList(expected));
        });
    }

    /**
     * The titles of the list's rows, in screen order.
     */
    private static List<String> titles(RecyclerView list) {
        // One title per attached row.
        List<String> titles = new ArrayList<>();
        // Only attached children are read; rows scrolled off the screen would be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            // The title is each row's R.id.textView.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        // The titles as shown on screen.
        return titles;
    }

    /**
     * Opens the sheets screen from the menu and returns its list.
     */
    private static RecyclerView openSheets(WistimActivity activity) {
        // The menu item that opens the sheets screen.
        shadowOf(activity).clickMenuItem(R.id.action_info_files);
        // The fragment opens after the click, hence the wait.
        StandIns.waitFor(() -> shown(activity) instanceof InfoFilesFragment);
        // The list is looked up in the fragment's own view, once that fragment is shown.
        return shown(activity).getView().findViewById(R.id.recycler_view_files);
    }

    /**
     * The sheets of the first category show first, and choosing the second category shows its
     * sheets.
     */
    @Test
    public void sheetsScreenShowsTheCategoriesAndTheSheetsOfTheChosenOne() {
        // A new account for this test.
        WistimActivity activity = logInNewPatient();
        // The sheets screen is open.
        RecyclerView list = openSheets(activity);

        // The first category's sheets, in order.
        assertTitles(list, "The stages of IVF", "Egg retrieval day");
        // The category carousel.
        InfoFileCategoriesCarouselView pager = activity.findViewById(R.id.pager);
        // The backend holds two categories.
        assertEquals(2, pager.getAdapter().getCount());
        // The pager's one-time nudge, 33 ms after the sheets load, comes before the patient's choice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Choosing the second category replaces the list's contents.
        pager.setCurrentItem(1);

        // The second category's sheets.
        assertTitles(list, "How to inject your medicine", "Side effects of stimulation");
    }

    /**
     * A search by one word of a title finds the sheet, and the result opens it.
     */
    @Test
    public void searchFindsASheetByAWordOfItsTitleAndOpensIt() {
        // A new account for this test.
        WistimActivity activity = logInNewPatient();
        // The sheets must be loaded before the search is opened.
        assertTitles(openSheets(activity), "The stages of IVF", "Egg retrieval day");

        // The search screen opens from the menu.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        // The search fragment replaces the sheets one.
        StandIns.waitFor(() -> shown(activity) instanceof InfoFilesSearchFragment);
        // The results list of the search fragment.
        RecyclerView results = shown(activity).getView().findViewById(R.id.recycler_view_files);
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("MEDICINE", false);
        // Moves the clock on 500 ms so that any posted or delayed handling of the query runs
        // before the results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The uppercase "MEDICINE" finds "medicine", so case is ignored.
        assertTitles(results, "How to inject your medicine");
        // Tapping the result opens that sheet.
        results.getChildAt(0).performClick();
        // The sheet opens after the tap.
        StandIns.waitFor(() -> shown(activity) instanceof InfoFileFragment);
        // The opened sheet is the one found.
        assertEquals("How to inject your medicine",
                ((TextView) shown(activity).getView().findViewById(R.id.txt_title)).getText().toString());
    }

    /**
     * A sheet opens with its text and image, and its attachment opens in a viewer.
     */
    @Test
    public void aSheetOpensWithItsTextAndImageAndItsAttachmentOpensInAViewer() throws Exception {
        // A new account for this test.
        WistimActivity activity = logInNewPatient();
        // The sheets screen is open.
        RecyclerView list = openSheets(activity);
        // The sheets are loaded.
        assertTitles(list, "The stages of IVF", "Egg retrieval day");

        // The first row is "The stages of IVF".
        list.getChildAt(0).performClick();

        // The sheet opens after the tap.
        StandIns.waitFor(() -> shown(activity) instanceof InfoFileFragment);
        // The sheet's view.
        View sheet = shown(activity).getView();
        // The sheet's title.
        assertEquals("The stages of IVF", ((TextView) sheet.findViewById(R.id.txt_title)).getText().toString());
        // Only part of the text is checked.
        assertTrue(((TextView) sheet.findViewById(R.id.txt_content)).getText().toString().contains("four stages"));
        // The sheet's image view.
        ImageView image = sheet.findViewById(R.id.imageView);
        // The image arrives after the text, and becomes a BitmapDrawable once it is loaded.
        StandIns.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        // The button that opens the attachment.
        View attachment = sheet.findViewById(R.id.btn_view_file);
        // This sheet has an attachment, so the button shows.
        assertEquals(View.VISIBLE, attachment.getVisibility());

        // The tap starts the viewer.
        attachment.performClick();

        // The viewer is found among the started intents by its ACTION_VIEW action.
        Intent view = ClasseurTest.nextStarted(Intent.ACTION_VIEW);
        // The attachment is a PDF.
        assertEquals("application/pdf", view.getType());
        // The viewer can read the file's content.
        assertTrue(ClasseurTest.readAsViewer(view).contains("Information sheet"));
    }

    /**
     * The doctor's two documents are listed, and one opens in a viewer.
     */
    @Test
    public void theDoctorsDocumentsAreListedAndOneOpensInAViewer() throws Exception {
        // A new account, linked to the doctor whose documents are listed.
        WistimActivity activity = logInNewPatient();

        // The doctor's documents open from their own menu item.
        shadowOf(activity).clickMenuItem(R.id.action_doctor_info_files);
        // Their fragment opens after the click.
        StandIns.waitFor(() -> shown(activity) instanceof DoctorInfoFilesFragment);
        // This screen uses a ListView, not a RecyclerView.
        ListView list = shown(activity).getView().findViewById(R.id.listView);
        // The documents come from the backend, hence the wait.
        StandIns.waitFor(() -> list.getAdapter().getCount() == 2);
        // Titles in adapter order.
        List<String> titles = new ArrayList<>();
        // Two documents are read.
        for (int i = 0; i < 2; i++) {
            // getView(i, null, list) builds a new row, so the titles do not depend on what is laid
            // out on screen.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_title)).getText().toString());
        }
        // The two documents, in order.
        assertEquals(Arrays.asList("Before your first appointment", "IVF consent form"), titles);

        // The click on position 1, the consent form, uses a row built the same way.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));

        // The viewer for the document.
        Intent view = ClasseurTest.nextStarted(Intent.ACTION_VIEW);
        // The document is a PDF.
        assertEquals("application/pdf", view.getType());
        // The viewer can read the document's content.
        assertTrue(ClasseurTest.readAsViewer(view).contains("Document from your doctor"));
    }

    /**
     * Builds an InfoFile with only a title and keywords, the two fields that the filter test
     * needs.
     */
    private static InfoFile sheet(String title, String... keywords) {
        // A new, empty sheet.
        InfoFile file = new InfoFile();
        // The title the filter searches.
        file.setTitle(title);
        // A null array can be passed, as the filter test does for one sheet.
        file.setKeywords(keywords);
        // The sheet is ready for the adapter.
        return file;
    }

    /** The search's filter: title or keywords, case and accents ignored; positions follow it. */
    @Test
    public void theFilterMatchesTitlesAndKeywordsWhateverTheCaseAndAccents() {
        // Built on the Robolectric application, with no activity or backend.
        InfoFilesAdapter adapter = new InfoFilesAdapter(RuntimeEnvironment.getApplication());
        // The third sheet has null keywords, so the filter must handle a sheet without any.
        adapter.setItems(Arrays.asList(sheet("Le prélèvement ovocytaire", "ponction"),
                sheet("Les injections", "stylo"), sheet("Le transfert", (String[]) null)));

        // "PRELEVEMENT" matches "prélèvement": case and accents are ignored.
        adapter.setFilter("PRELEVEMENT");
        // One sheet matches.
        assertEquals(1, adapter.getItemCount());
        // After filtering, position 0 is the matching sheet, not the first of all items.
        assertEquals("Le prélèvement ovocytaire", adapter.getItem(0).getTitle());

        // "stylo" appears only in a keyword, not in any title.
        adapter.setFilter("stylo");
        // Only that sheet matches.
        assertEquals(1, adapter.getItemCount());
        // It is the injections sheet.
        assertEquals("Les injections", adapter.getItem(0).getTitle());

        // A word in no title or keyword.
        adapter.setFilter("nothing");
        // Nothing matches, so the count is 0.
        assertEquals(0, adapter.getItemCount());

        // A blank filter counts as no filter, so all three sheets come back.
        adapter.setFilter(" ");
        // Every sheet is listed again.
        assertEquals(3, adapter.getItemCount());
        // Position 2 is valid again, so positions follow the whole list once more.
        assertNotNull(adapter.getItem(2));
    }
}
