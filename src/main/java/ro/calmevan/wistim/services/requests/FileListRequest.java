/*
 * List request that nests the category under classeur_ as a single _category_id entry, in the same
 * nested shape DownloadMedicalRecordRequest uses.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class FileListRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("classeur_")
    Map<String, Integer> categories;

    public FileListRequest(String userToken, int category) {
        this.userToken = userToken;
        categories = new HashMap<>();
        categories.put("_category_id", category);
    }
}
