/*
 * Exposes the parsed categories_ array as a public field. The field stays null if the response
 * omits that key.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.CategoryFileCount;

public class CategoryFileCountResponse {

    @SerializedName("categories_")
    public List<CategoryFileCount> categoryFileCountList;
}
