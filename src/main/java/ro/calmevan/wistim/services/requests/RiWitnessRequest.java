/*
 * Gson body with only a document id, under id_doc_, and no session id.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class RiWitnessRequest {
    @SerializedName("id_doc_")
    private long docId;

    public RiWitnessRequest(long docId) {
        this.docId = docId;
    }
}
