/*
 * Holds the ids from the not_deleted array. An instance is built either by Gson or directly
 * through the constructor, and the setter replaces the array.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class DeleteFilesResult {

    @SerializedName("not_deleted")
    private Long[] notDeletedIds;

    public DeleteFilesResult(Long[] notDeletedIds) {
        this.notDeletedIds = notDeletedIds;
    }

    /**
     * Returns the stored array itself, so writes to it change this object.
     */
    public Long[] getNotDeletedIds() {
        return notDeletedIds;
    }

    public void setNotDeletedIds(Long[] notDeletedIds) {
        this.notDeletedIds = notDeletedIds;
    }
}
