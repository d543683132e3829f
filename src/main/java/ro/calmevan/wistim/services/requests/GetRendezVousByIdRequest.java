/*
 * Lookup by id. The id field has no SerializedName, so Gson writes it under its field name, id.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class GetRendezVousByIdRequest {
    @SerializedName("user_sid_")
    private String userToken;
    private long id;

    public GetRendezVousByIdRequest(String userToken, long id) {
        this.userToken = userToken;
        this.id = id;
    }
}
