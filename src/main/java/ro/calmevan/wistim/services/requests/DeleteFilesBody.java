package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Server ids of the classeur files to delete, under ids_ as for marking files as read; the
 * session id goes as a header, not in the body.
 */
public class DeleteFilesBody {
    /**
     * Gson writes this as a JSON array of numbers.
     */
    @SerializedName("ids_")
    private List<Long> ids;

    public DeleteFilesBody(List<Long> ids) {
        this.ids = ids;
    }
}
