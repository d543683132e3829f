package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

/**
 * A question of the Covid-19 survey, filled by Gson. The id doubles as the question's number on
 * screen and as its index in the answers, so the server numbers them 1..N.
 */
public class SurveyQuestion {

    /**
     * Relied on to run 1..N without gaps or repeats, since it also serves as the answer index.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("question")
    private String questionText;

    public int getId() {
        return id;
    }

    public String getQuestionText() {
        return questionText;
    }
}
