/*
 * Wraps the Stimulation list Gson reads from "tdb_list_"; getStimulationList returns that list as
 * is, or null if the key is absent.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.Stimulation;

public class StimulationsResponse {
    @SerializedName("tdb_list_")
    private List<Stimulation> stimulationList;

    public List<Stimulation> getStimulationList(){
        return stimulationList;
    }
}
