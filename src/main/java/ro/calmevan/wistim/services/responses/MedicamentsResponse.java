/*
 * Maps the medicament_list_ array to Medicament objects. The getter returns null when the key is
 * missing.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.Medicament;

public class MedicamentsResponse {
    @SerializedName("medicament_list_")
    private List<Medicament> medicaments;

    public List<Medicament> getMedicaments() {
        return medicaments;
    }
}
