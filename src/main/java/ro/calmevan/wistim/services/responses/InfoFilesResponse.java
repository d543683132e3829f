/*
 * Reads two parallel arrays, categories and files. Each getter returns null if its key is missing.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ro.calmevan.wistim.data_model.InfoFile;
import ro.calmevan.wistim.data_model.InfoFileCategory;

public class InfoFilesResponse {

    @SerializedName("categories")
    private List<InfoFileCategory> categories;

    @SerializedName("files")
    private List<InfoFile> files;

    public List<InfoFileCategory> getCategories() {
        return categories;
    }

    public List<InfoFile> getFiles() {
        return files;
    }
}
