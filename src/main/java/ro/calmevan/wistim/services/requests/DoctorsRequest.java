/*
 * Gson body for a doctor search: the session id plus a free-text query, sent under search_query_
 * exactly as given.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

public class DoctorsRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("search_query_")
    private String query;

    public DoctorsRequest(String userToken, String query) {
        this.userToken = userToken;
        this.query = query;
    }
}
