/*
 * Callbacks that the survey rows send to the screen hosting them.
 */
package ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.ViewHolders;

public interface SurveyListener {
    void previousButtonPressed();

    void nextButtonPressed();

    int questionCheckedState(int qtnId);

    void resultOfQuestion(int id, boolean isYes);
}
