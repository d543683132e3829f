package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

/**
 * Category of information sheets read by Gson; name and imagePath start empty so they are non-null
 * when the JSON omits them.
 */
public class InfoFileCategory {

    @SerializedName(value = "_id")
    private long id;

    @SerializedName(value = "_libelle")
    private String name = "";

    @SerializedName(value = "_ordre")
    private long displayOrder;

    @SerializedName(value="_photo")
    private String imagePath = "";

    public long getId() {
        return id;
    }

    public long getDisplayOrder() {
        return displayOrder;
    }

    public String getName() {
        return name;
    }

    /**
     * Rewrites the field in place the first time, so later calls return the extracted path
     * directly. If the text after "path=" is empty the field becomes null, and later calls
     * return null.
     */
    public String getImagePath() {
        if (imagePath != null && imagePath.contains("path="))
            imagePath = getFilePath(imagePath);
        return imagePath;
    }

    private String getFilePath(String url) {
        if (url != null) {
            String tokens[] = url.split("path=");
            if (tokens.length > 1)
                return tokens[1];
        }
        return null;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDisplayOrder(long displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Passing null makes getImagePath return null.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
