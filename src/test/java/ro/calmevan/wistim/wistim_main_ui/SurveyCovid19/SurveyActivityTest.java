/*
 * Opens SurveyActivity through a COVID-19 notice in "my messages", answers its pages by clicking
 * the yes or no box in each row, and reads back the answers the backend received. covidNotice
 * seeds an account, an appointment and a view-covid-survey notice whose "sent" value decides
 * whether the survey may open. openSurvey then builds the activity from the intent the tap
 * started, and answer fills one page and presses Next. A partner's first name in the profile adds
 * a second page; without one, spouse_results stays empty.
 */
package ro.calmevan.wistim.wistim_main_ui.SurveyCovid19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.StandIns;
import ro.calmevan.wistim.utils.Db;
import ro.calmevan.wistim.wistim_main_ui.NotificationsFragmentTest;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * A COVID-19 notice opens the questionnaire with the clinic's questions, answered for the
 * patient then for the partner, and the answers reach the server; a sent one is not offered again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // the header, the four questions and the footer on one screen
public class SurveyActivityTest {

    /**
     * Shared by the class; each test uses its own address in the backend.
     */
    @ClassRule
    public static StandIns standIns = new StandIns();

    @Before
    public void emptyDevice() {
        // Clears device data left by the previous test, so each login starts from what the backend
        // holds.
        Db.cleanup(RuntimeEnvironment.getApplication());
    }

    @Test
    public void patientThenPartnerAnswersAreSent() {
        String email = "covid@example.com";
        // A "0" sent value, so tapping the notice opens the questionnaire.
        covidNotice(email, "0");
        // A first name for the partner is what gives the survey its partner page.
        standIns.backend.setProfileField(email, "_m_prenom", "Paul");
        ActivityController<SurveyActivity> controller = openSurvey(email);

        // Patient page: yes to the first question, no to the others, then Next.
        answer(controller.get(), true);
        // A turn of the phone on the partner's page keeps the patient's answers and that page.
        SurveyActivity survey = controller.recreate().get();
        // Recreating rebuilds the views, so the rows are waited for again before answering.
        StandIns.waitFor(() -> ((RecyclerView) survey.findViewById(R.id.survey_recycle_view)).getChildCount() > 0);
        // The partner page gets no to every question.
        answer(survey, false);
        // The confirmation is an AlertDialog shown after the partner page's Next; its positive
        // button sends the answers.
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JsonObject answers = standIns.backend.getCovidAnswers(email).get(0);
        // Answers are keyed by question number, 1 for yes and 0 for no: the patient's yes to the
        // first question gives "1":1, the rest 0.
        assertEquals("{\"1\":1,\"2\":0,\"3\":0,\"4\":0}", answers.get("patient_results").toString());
        assertEquals("{\"1\":0,\"2\":0,\"3\":0,\"4\":0}", answers.get("spouse_results").toString());
        Intent back = StandIns.startedActivity(WistimActivity.class);
        // Masking with FLAG_ACTIVITY_REORDER_TO_FRONT checks that flag alone, whatever other flags
        // the return intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Test
    public void withoutPartnerThePatientAnswersAllThenAlone() {
        String email = "alone@example.com";
        covidNotice(email, "0");
        SurveyActivity survey = openSurvey(email).get();

        // Next with no box ticked shows the answerToAllQuestions dialog instead of going on.
        survey.findViewById(R.id.next_button).performClick();
        assertEquals(survey.getString(R.string.answerToAllQuestions), dialogMessage());

        // No confirmation is pressed here: Next on the only page is enough for the answers to
        // reach the backend.
        answer(survey, false);
        StandIns.waitFor(() -> !standIns.backend.getCovidAnswers(email).isEmpty());
        JsonObject answers = standIns.backend.getCovidAnswers(email).get(0);
        assertEquals("{\"1\":0,\"2\":0,\"3\":0,\"4\":0}", answers.get("patient_results").toString());
        // Without a partner, spouse_results is an empty object rather than missing.
        assertEquals("{}", answers.get("spouse_results").toString());
    }

    @Test
    public void sentQuestionnaireIsNotOfferedAgain() {
        // A "1" sent value marks the questionnaire as already sent.
        covidNotice("sent@example.com", "1");
        WistimActivity activity = StandIns.logIn("sent@example.com", "secret12", false);
        ListView list = NotificationsFragmentTest.openNotices(activity);

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        assertEquals(activity.getString(R.string.covidQuestionnaireAlreadyCompleted), dialogMessage());
        // Drains every started intent; screens other than SurveyActivity started on the way are
        // allowed.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(activity, SurveyActivity.class), started.getComponent());
        }
    }

    /** A patient with a COVID-19 appointment and the notice that asks for its questionnaire. */
    private static void covidNotice(String email, String sent) {
        standIns.backend.addAccount(email, "secret12", "Claire", "Martin", "1990-04-02");
        // The notice refers to this appointment through its id under _rdv_id.
        long rdvId = standIns.backend.addAppointment(email, "2026-03-10", 9, 0, "cov", null);
        // sent goes into the JSON as a string, "0" or "1", not as a number.
        standIns.backend.addNotice(email, "Fill in the questionnaire", "view-covid-survey",
                "{\"_rdv_id\": " + rdvId + ", \"sent\": \"" + sent + "\"}");
    }

    /** Logs in, taps the notice in "my messages" and starts the screen it asks for. */
    private static ActivityController<SurveyActivity> openSurvey(String email) {
        ListView list = NotificationsFragmentTest.openNotices(StandIns.logIn(email, "secret12", false));
        // Row 0 is the only notice this account has.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The tap only records an intent, so the activity is built from it here; the controller is
        // returned so a test can recreate it.
        ActivityController<SurveyActivity> survey = Robolectric.buildActivity(SurveyActivity.class,
                StandIns.startedActivity(SurveyActivity.class)).setup();
        StandIns.waitFor(() -> ((RecyclerView) survey.get().findViewById(R.id.survey_recycle_view)).getChildCount() > 0);
        return survey;
    }

    /** Answers the page shown: the first question as given, the others no; then Next. */
    private static void answer(SurveyActivity survey, boolean first) {
        RecyclerView questions = survey.findViewById(R.id.survey_recycle_view);
        // isFirst marks the first row with a yes box; rows without one, such as the header and
        // footer, are skipped and do not use it up. With first true on four questions the result
        // is {"1":1,"2":0,"3":0,"4":0}.
        boolean isFirst = true;
        for (int i = 0; i < questions.getChildCount(); i++) {
            View row = questions.getChildAt(i);
            if (row.findViewById(R.id.survey_item_yes_checkbox) != null) {
                row.findViewById(isFirst && first ? R.id.survey_item_yes_checkbox : R.id.survey_item_no_checkbox).performClick();
                isFirst = false;
            }
        }
        survey.findViewById(R.id.next_button).performClick();
        // Idles so the next page or the dialog that Next brings up is in place for the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        // Idles first so a dialog posted by the last click is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
