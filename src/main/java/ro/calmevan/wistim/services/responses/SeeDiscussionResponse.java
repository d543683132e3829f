/*
 * Carries the server time string from "server_time", returned exactly as received, unparsed.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class SeeDiscussionResponse {
    @SerializedName("server_time")
    public String serverTime;

    public String getServerTime() {return serverTime;}
}
