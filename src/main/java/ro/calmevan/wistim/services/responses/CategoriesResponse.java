/*
 * Gson fills categoriesList from the sujets_ array. The getter returns null if the response omits
 * that key.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.ChatCategory;

public class CategoriesResponse {

    @SerializedName("sujets_")
    private List<ChatCategory> categoriesList;

    public List<ChatCategory> getCategoriesList() {
        return categoriesList;
    }
}
