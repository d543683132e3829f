/*
 * Bundles survey answers for one rdvId. Two maps from answer keys to integer results, one for the
 * patient and one for the spouse, are written as JSON objects next to the session id.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class SendSurveyResultsRequest {

    @SerializedName("user_sid_")
    private String userSid;

    @SerializedName("patient_results")
    private HashMap<String, Integer> patientResultsArray;

    @SerializedName("spouse_results")
    private HashMap<String, Integer> spouseResultsArray;

    @SerializedName("rdvId")
    private int rdvId;

    /**
     * The argument order is not the field order: rdvId comes second, before the two maps. The maps
     * are kept by reference, so entries the caller adds before serialization appear in the JSON.
     */
    public SendSurveyResultsRequest(String userSid, int rdvId, HashMap<String, Integer> patientResultsArray, HashMap<String, Integer> spouseResultsArray) {
        this.userSid = userSid;
        this.patientResultsArray = patientResultsArray;
        this.spouseResultsArray = spouseResultsArray;
        this.rdvId = rdvId;
    }
}
