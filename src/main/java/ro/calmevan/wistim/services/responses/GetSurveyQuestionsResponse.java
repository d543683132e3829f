/*
 * Maps the covid_questions_ array to SurveyQuestion objects. The getter returns null when the key
 * is missing.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.SurveyQuestion;

public class GetSurveyQuestionsResponse {

    @SerializedName("covid_questions_")
    List<SurveyQuestion> questionList;

    public List<SurveyQuestion> getQuestionList() {
        return questionList;
    }
}
