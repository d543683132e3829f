/*
 * Holds a session id and a stimulation id that is sent under the key tdb_id_. The setters let one
 * instance be reused for another user or stimulation, and getAsJsonString renders whatever state
 * it holds at that moment.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class StimulationSummaryRequest {

    @SerializedName("user_sid_")
    private String userToken;

    @SerializedName("tdb_id_")
    private long stimulationId;

    public StimulationSummaryRequest(String userToken, long stimulationId) {
        this.userToken = userToken;
        this.stimulationId = stimulationId;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setStimulationId(long stimulationId) {
        this.stimulationId = stimulationId;
    }

    /**
     * Creates a new Gson on each call and serializes this object, using the annotated names as
     * JSON keys.
     */
    public String getAsJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
