/*
 * Flattens the per-key MedicamentV3 lists under "medicaments_" into a single list, in the map's
 * iteration order.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.data_model.MedicamentV3;

public class TreatmentResponseV3 {


    @SerializedName("medicaments_")
    Map<String, ArrayList<MedicamentV3>> treatment;

    List<MedicamentV3> medicamentList;

    public List<MedicamentV3> getTreatmentList() {
        // Unlike TreatmentResponse, the list is rebuilt on every call and replaces the previous
        // one; a null treatment map throws NullPointerException.
        medicamentList = new ArrayList<>();
        for (Map.Entry<String, ArrayList<MedicamentV3>> item : treatment.entrySet()) {
            List<MedicamentV3> list = item.getValue();
            medicamentList.addAll(list);
        }

        return medicamentList;
    }
}
