/*
 * Reads the version string from the JSON key "Android" and returns it unchanged.
 */
package ro.calmevan.wistim.services.responses;

import com.google.gson.annotations.SerializedName;

public class VersionResponse {

    @SerializedName("Android")
    private String version;

    public String getVersion(){
        return version;
    }
}
