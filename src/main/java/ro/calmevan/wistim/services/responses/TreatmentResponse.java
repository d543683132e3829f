/*
 * Flattens the per-key Posology lists from "medicaments_" into one list, attaching to each
 * Posology the Medicament that MedicamentsDS finds for its type id. The result is built on the
 * first call and cached in treatmentList.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.data_model.Medicament;
import ro.calmevan.wistim.data_model.Posology;
import ro.calmevan.wistim.data_sets.MedicamentsDS;

public class TreatmentResponse {

    @SerializedName("medicaments_")
    Map<String, List<Posology>> treatment;

    List<Posology> treatmentList;

    public List<Posology> getTreatmentList() {

        // Later calls return the same cached list, so changes to treatment after the first call
        // are not reflected.
        if (treatmentList != null) {
            return treatmentList;
        }
        treatmentList = new ArrayList<>();
        // caches medicament lookups by type id
        Map<Long, Medicament> medicamentHashMap = new HashMap<>();
        // A missing "medicaments_" key leaves treatment null, and this loop then throws
        // NullPointerException.
        for (Map.Entry<String, List<Posology>> item : treatment.entrySet()) {
            for (Posology pose : item.getValue()) {
                long id = pose.getMedTypeId();
                Medicament medicament;
                // containsKey rather than a null check, so an id that MedicamentsDS resolved to
                // null is still looked up only once.
                if (medicamentHashMap.containsKey(id)) {
                    medicament = medicamentHashMap.get(id);
                } else {
                    medicament = MedicamentsDS.getInstance().findById(id);
                    medicamentHashMap.put(id, medicament);
                }
                pose.setMedicament(medicament);
                treatmentList.add(pose);
            }
        }
        return treatmentList;
    }
}
