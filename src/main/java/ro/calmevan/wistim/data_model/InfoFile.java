/*
 * Holds one informational entry read from JSON through Gson, whose annotations map the
 * underscore-prefixed keys onto the fields. Three of its URLs carry a "path=" parameter. The path
 * getters derive a local path from the text after it on first use and cache it in a separate
 * field, and the setters let callers override that cached path.
 */
package ro.calmevan.wistim.data_model;

import com.google.gson.annotations.SerializedName;

public class InfoFile {

    @SerializedName(value = "_id")
    private long id;

    @SerializedName(value = "_id_partie")
    private long categoryId;

    @SerializedName(value = "_ordre")
    private long displayOrder;

    @SerializedName(value = "_titre")
    private String title;

    @SerializedName(value = "_detail")
    private String content;

    /**
     * Kept as an int to match the JSON; isVisible treats any non-zero value as visible, and
     * setVisible writes back only 0 or 1.
     */
    @SerializedName(value = "_visible")
    private int visible; // 0 or 1

    @SerializedName(value = "_video")
    private String videoId;

    @SerializedName(value = "_mots_clefs")
    private String[] keywords;

    @SerializedName(value = "_image1")
    private String thumbnailImageUrl;

    @SerializedName(value = "image2")
    private String headerImageUrl;

    @SerializedName(value = "_fiche")
    private String fileUrl;

    @SerializedName(value = "_link")
    private String url;

    /**
     * Caches filled lazily from fileUrl, headerImageUrl and thumbnailImageUrl; null or empty means
     * the path has not been derived yet.
     */
    private String filePath;
    private String headerImagePath;
    private String thumbnailImagePath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(long displayOrder) {
        this.displayOrder = displayOrder;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isVisible() {
        return visible != 0;
    }

    public void setVisible(boolean visible) {
        this.visible = visible ? 1 : 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /**
     * Setting filePath to null or empty makes the next call derive it again from fileUrl; if that
     * URL has no "path=", the result stays null and is recomputed on each call.
     */
    public String getFilePath() {
        if (filePath == null || filePath.isEmpty())
            filePath = getFilePath(fileUrl);
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String getThumbnailImagePath() {
        if (thumbnailImagePath == null || thumbnailImagePath.isEmpty())
            thumbnailImagePath = getFilePath(thumbnailImageUrl);
        return thumbnailImagePath;
    }

    public void setThumbnailImagePath(String thumbnailImagePath) {
        this.thumbnailImagePath = thumbnailImagePath;
    }

    public String getHeaderImagePath() {
        if (headerImagePath == null || headerImagePath.isEmpty())
            headerImagePath = getFilePath(headerImageUrl);
        return headerImagePath;
    }

    public void setHeaderImagePath(String headerImagePath) {
        this.headerImagePath = headerImagePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Splits on "path=" and keeps the piece after the first match, so "x?path=docs/a.pdf" gives
     * "docs/a.pdf". A second "path=" ends the result there, and a URL ending in "path=" returns
     * null because split drops trailing empty pieces.
     */
    private String getFilePath(String url) {
        if (url != null) {
            String tokens[] = url.split("path=");
            if (tokens.length > 1)
                return tokens[1];
        }
        return null;
    }
}
