package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A medicament that may be taken instead of a MedicamentV3 of the treatment. It arrives inside the
 * MedicamentV3 under the same keys the MedicamentV3 uses for its own name, dose, photo and video,
 * and MedicamentV3DS stores it as Gson JSON with it. Serializable so a list of alternatives can
 * be passed to the screen that shows them.
 */
public class AlternativeMedicament implements Serializable {
    /**
     * Renaming a key here makes alternatives already stored by MedicamentV3DS read back with that
     * field null.
     */
    @SerializedName("_med_libelle")
    private String name;
    @SerializedName("_dose")
    private String dosage;
    @SerializedName("_med_photo")
    private String photoUrl;
    /**
     * A YouTube video id, despite the name.
     */
    @SerializedName("_med_video")
    private String videoUrl;

    public String getName() {
        return name;
    }

    public String getDosage() {
        return dosage;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
