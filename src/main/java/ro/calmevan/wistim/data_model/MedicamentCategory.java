package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

/**
 * A category of the generic medicament catalogue, filled by Gson and stored by
 * MedicamentCategoryDS.
 */
public class MedicamentCategory {
    /**
     * No setters: only Gson writes these fields, and the data set only reads them.
     */
    @SerializedName("_id")
    private long id;
    @SerializedName("_category")
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
