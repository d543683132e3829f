/*
 * Reports whether the "response" string is exactly "OK".
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class SendSurveyResultsResponse {

    @SerializedName("response")
    private String result;

    /**
     * Case-sensitive; a missing key leaves result null, and this call then throws
     * NullPointerException.
     */
    public boolean isResultOK(){
        return result.equals("OK");
    }
}
