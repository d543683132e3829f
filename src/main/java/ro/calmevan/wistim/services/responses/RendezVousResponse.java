/*
 * Turns the keyed map of RendezVous objects from the JSON into a flat list, naming MAIN
 * appointments with the ponction label sent alongside.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ro.calmevan.wistim.data_model.RendezVous;

public class RendezVousResponse {
    @SerializedName("rdv_list_")
    Map<String, RendezVous> rendezVousMap;

    @SerializedName("ponction_label_")
    String ponctionLabel;

    public List<RendezVous> getRendezVous() {
        List<RendezVous> rendezVous = new ArrayList<>();
        // A missing map yields an empty list, never null.
        if(rendezVousMap == null) {
            return rendezVous;
        }
        for (Map.Entry<String, RendezVous> actual : rendezVousMap.entrySet()) {
            RendezVous appointment = actual.getValue();
            // MAIN entries are renamed in place, so the map's own objects change too and the
            // rename repeats on every call; the name is null if the label key was absent. The list
            // order follows the map's iteration order.
            if(appointment.getType() == RendezVous.Type.MAIN) {
                appointment.setName(ponctionLabel);
            }
            rendezVous.add(appointment);
        }

        return rendezVous;
    }
}
