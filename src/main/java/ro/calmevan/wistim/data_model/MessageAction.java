/*
 * Actions a message can trigger. Gson maps each constant to a hyphenated wire string, and
 * fromString and toString convert the same strings by hand for code outside Gson. Both return null
 * for null input.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

public enum MessageAction {
    @SerializedName("view-treatment") viewTreatment,
    @SerializedName("view-consignes") viewAdvice,
    @SerializedName("view-covid-survey") viewCovidSurvey;

    /**
     * Matching is exact and case-sensitive: "view-consignes" gives viewAdvice, while
     * "View-treatment" or any unknown text gives null.
     */
    public static MessageAction fromString(String value) {
        if (value == null)
            return null;
        switch (value) {
            case "view-treatment":
                return viewTreatment;
            case "view-consignes":
                return viewAdvice;
            case "view-covid-survey":
                return viewCovidSurvey;
            default:
                return null;
        }
    }

    /**
     * Returns the same strings as the Gson annotations above, so both paths agree on the wire
     * form.
     */
    public static String toString(MessageAction value) {
        if (value == null)
            return null;
        switch (value) {
            case viewTreatment:
                return "view-treatment";
            case viewAdvice:
                return "view-consignes";
            case viewCovidSurvey:
                return "view-covid-survey";
            default:
                return null;
        }
    }
}
