/*
 * Runs a two-page COVID survey, first for the patient and then for the spouse when the profile has
 * one with a name, and sends both answer sets to the server. Both SurveyFragment pages share this
 * activity as their SurveyListener. They report each answer through resultOfQuestion, read stored
 * answers through questionCheckedState, and trigger navigation through nextButtonPressed and
 * previousButtonPressed. Answers are routed to patienteResults or spouseResults by which fragment
 * is displayed, so currentFragmentDisplayed must be updated on every page change. The questions
 * load asynchronously and are pushed into both fragments once they arrive.
 */
package ro.calmevan.wistim.wistim_main_ui.SurveyCovid19;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.SurveyQuestion;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.SurveyCovidService;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.requests.SendSurveyResultsRequest;
import ro.calmevan.wistim.utils.UCompletableFuture;
import ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.ViewHolders.SurveyListener;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

public class SurveyActivity extends BaseActivity implements SurveyListener {

    /**
     * Intent extra key for the appointment id sent with the results; when it is missing, rdvId
     * stays 0.
     */
    public static final String rdvIdKey = "rdvId";
    public static final int REQUEST_CODE_SURVEY = 1010;

    Toolbar toolbar;
    private List<SurveyQuestion> surveyQuestions;

    private HashMap<String, Boolean> surveyResult = new HashMap<>();
    /**
     * Both pages are created once per activity instance and compared by identity to tell whose
     * answers are being handled.
     */
    private SurveyFragment patientSurveyFragment = new SurveyFragment(true, this);
    private SurveyFragment spouseSurveyFragment = new SurveyFragment(false, this);

    /**
     * Answers are keyed by question id; the map's size counts how many distinct questions have
     * been answered.
     */
    private HashMap<Integer, Boolean> patienteResults = new HashMap<>();
    private HashMap<Integer, Boolean> spouseResults = new HashMap<>();

    private Fragment currentFragmentDisplayed;

    private int rdvId;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            rdvId = extras.getInt(rdvIdKey);
        }

        // Restores the answers and which page was shown after recreation; the page itself is
        // reinstated in initialSetup.
        if (savedInstanceState != null) {
            patienteResults = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("patienteResults");
            spouseResults = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("spouseResults");
            if (savedInstanceState.getBoolean("spouseDisplayed")) {
                currentFragmentDisplayed = spouseSurveyFragment;
            }
        }

        initialSetup();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("patienteResults", patienteResults);
        outState.putSerializable("spouseResults", spouseResults);
        // The check compares identity with the spouse fragment, so any other current page is saved
        // as false and restored as the patient page.
        outState.putBoolean("spouseDisplayed", currentFragmentDisplayed == spouseSurveyFragment);
    }

    private void initialSetup() {

        /* set the layout view with the activity_survey_covid */
        this.setContentView(R.layout.activity_survey_covid);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.txt_title);
        title.setText(getResources().getString(R.string.survey_covid).toUpperCase());

        final ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(view -> backButtonAction());

        // The request runs in the background. The fragment committed below is attached before the
        // questions arrive and shows them once setSurveyQuestions is called.
        getSurveyQuestions();

        /* start with the patient fragment, or the page shown before the activity was recreated */
        Fragment firstFragment = currentFragmentDisplayed != null ? currentFragmentDisplayed : patientSurveyFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.survey_container, firstFragment);
        transaction.commit();

        currentFragmentDisplayed = firstFragment;
    }

    /**
     * The patient page slides in from the left and the spouse page from the right, with matching
     * pop animations for the reverse direction.
     */
    private void showFragment(Fragment surveyFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (surveyFragment == patientSurveyFragment) {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        }

        transaction.replace(R.id.survey_container, surveyFragment);
        transaction.commit();

        // Updated right after commit so that answers reported from now on go into the newly shown
        // person's map.
        currentFragmentDisplayed = surveyFragment;
    }


    private void getSurveyQuestions() {
        String token = WistimApp.connection.getToken();
        GenericRequest genericRequest = new GenericRequest(token);

        SurveyCovidService surveyCovid19Service = RetrofitClient.getClient().create(SurveyCovidService.class);

        surveyCovid19Service.getSurvey(genericRequest)
                .thenAccept(response -> runOnUiThread(() -> {
                    // Runs on the UI thread because setSurveyQuestions touches the fragments'
                    // RecyclerViews.
                    surveyQuestions = response.getQuestionList();
                    patientSurveyFragment.setSurveyQuestions(surveyQuestions);
                    spouseSurveyFragment.setSurveyQuestions(surveyQuestions);

                }))
                .exceptionally(error -> {

                    return null;
                });
    }

    public void backButtonAction() {
        finish();
    }

    /**
     * Turns both answer maps into the server format, where each question id becomes a string key
     * and each answer becomes 1 for true or 0 for false. For example, {1=true, 2=false} becomes
     * {"1"=1, "2"=0}.
     */
    private void sendResultsToServer() {

        // The non-cancelable dialog blocks the screen until the request succeeds or fails; both
        // branches dismiss it.
        final ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();

        HashMap<String, Integer> patientSurveyResult = new HashMap<>();
        HashMap<String, Integer> spouseSurveyResult = new HashMap<>();

        // Reads keys 1 through the map's size, so answers are expected under consecutive question
        // ids starting at 1.
        for (int i=1; i<=patienteResults.size(); i++) {
            int result = patienteResults.get(i) ? 1 : 0;
            patientSurveyResult.put(String.valueOf(i), result);
        }

        for (int i=1; i<=spouseResults.size(); i++) {
            int result = spouseResults.get(i) ? 1 : 0;
            spouseSurveyResult.put(String.valueOf(i), result);
        }

        String token = WistimApp.connection.getToken();
        SendSurveyResultsRequest surveyResultsRequest = new SendSurveyResultsRequest(token, rdvId, patientSurveyResult, spouseSurveyResult);

        SurveyCovidService surveyCovid19Service = RetrofitClient.getClient().create(SurveyCovidService.class);

        UCompletableFuture.onMainThread(surveyCovid19Service.sendSurveyResults(surveyResultsRequest))
                .thenAccept(response -> {
                    loadingDialog.dismiss();

                    if (response.isResultOK()) {

                        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.success))
                                .setCancelable(false)
                                .setMessage(getString(R.string.questionnaireSentWithSuccess))
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                    // Returns to WistimActivity, bringing an existing instance to
                                    // the front instead of stacking a new one, then closes the
                                    // survey.
                                    Intent intent = new Intent(this, WistimActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                    finish();

                                }).create().show();
                    } else {
                        showInfoAlert(getResources().getString(R.string.error), getString(R.string.errorPleaseTryAgain));
                    }
                })
                .exceptionally(error -> {
                    loadingDialog.dismiss();
                    showInfoAlert(getResources().getString(R.string.error), getString(R.string.errorPleaseTryAgain));

                    return null;
                });
    }

    private void showInfoAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                }).create().show();
    }

    @Override
    public void nextButtonPressed() {
        // Next only advances when every question has an answer for the current person. A complete
        // patient page leads to the spouse page when a named spouse exists, and otherwise sends
        // the results directly; a complete spouse page sends them. Example: with 5 questions and 4
        // patient answers, the alert is shown.
        if (currentFragmentDisplayed == patientSurveyFragment && patienteResults.size() == surveyQuestions.size()) {
            if (WistimApp.profile.getConjoint() != null && !TextUtils.isEmpty(WistimApp.profile.getConjoint().getFullName())) {
                showFragment(spouseSurveyFragment);
            } else {
                sendResultsToServer();
            }
        } else if (currentFragmentDisplayed == spouseSurveyFragment && spouseResults.size() == surveyQuestions.size()) {
            sendResultsToServer();
        } else {
            // not all questions have been answered
            showInfoAlert(getResources().getString(R.string.error), getString(R.string.answerToAllQuestions));
        }
    }

    @Override
    public void previousButtonPressed() {
        Log.d("PREVIOUS","previousButtonPressed: previous");
        // Previous always goes back to the patient page; the spouse's answers stay in
        // spouseResults.
        showFragment(patientSurveyFragment);
    }

    @Override
    public void resultOfQuestion( int questionId, boolean checksState ) {
        Log.d("question id = "+questionId,"resultOfQuestion: "+checksState);


        // An answer that arrives when neither page is current is dropped.
        if (currentFragmentDisplayed == patientSurveyFragment) { // the result belongs to patient
            patienteResults.put(questionId, checksState);
        } else if (currentFragmentDisplayed == spouseSurveyFragment) { // results belongs to the spouse
            spouseResults.put(questionId, checksState);
        }
    }

    @Override
    public int questionCheckedState(int index) {
        // Returns -1 when neither page is current, the same value as an unanswered question.
        if (currentFragmentDisplayed == patientSurveyFragment) return check(patienteResults, index); // the result belongs to patient
        else if (currentFragmentDisplayed == spouseSurveyFragment) return check(spouseResults, index);
        return -1;
    }

    // -1 : no answer stored for the question
    //  0 : answered false
    //  1 : answered true
    private int check(HashMap<Integer, Boolean> questions, int index) {
        if (questions.containsKey(index)) {
            return questions.get(index) ? 1 : 0;
        }

        return -1;
    }

}
