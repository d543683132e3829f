/*
 * Maps the category_list_ array to MedicamentCategory objects. The getter returns null when the
 * key is missing.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.MedicamentCategory;

public class MedicamentsCategoryResponse {

    @SerializedName("category_list_")
    private List<MedicamentCategory> categoryList;

    public List<MedicamentCategory> getCategoryList() {
        return categoryList;
    }
}
