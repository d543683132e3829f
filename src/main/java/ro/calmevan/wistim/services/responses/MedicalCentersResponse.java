/*
 * Reads centres_ as a JSON object from numeric ids to names and turns it into a list of
 * MedicalCenter objects.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.data_model.MedicalCenter;

public class MedicalCentersResponse {

    @SerializedName("centres_")
    private Map<Integer, String> centers;

    public List<MedicalCenter> getCenters() {
        List<MedicalCenter> centerList = new ArrayList<>();
        // A missing key yields an empty list instead of null.
        if(this.centers == null) {
            return centerList;
        }

        // Gson has already converted each key to an Integer. For example, the entry "12": "North"
        // becomes new MedicalCenter(12, "North").
        for(Map.Entry<Integer, String> entry: centers.entrySet()) {
            centerList.add(new MedicalCenter(entry.getKey(), entry.getValue()));
        }

        return centerList;
    }
}
