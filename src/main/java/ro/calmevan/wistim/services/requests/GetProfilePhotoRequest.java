/*
 * Photo request whose image_ object holds the image size and the person the photo belongs to, all
 * as strings.
 */
package ro.calmevan.wistim.services.requests;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class GetProfilePhotoRequest {
    @SerializedName("user_sid_")
    private String userToken;
    @SerializedName("image_")
    private Map<String, String> imageParams;

    public GetProfilePhotoRequest(String userToken, boolean male) {
        // Shorthand for a 150 by 150 image.
        this(userToken, 150, 150, male);
    }

    public GetProfilePhotoRequest(String userToken, int imageWidth, int imageHeight, boolean male) {
        this.userToken = userToken;
        imageParams = new HashMap<>();
        imageParams.put("_image_width", String.valueOf(imageWidth));
        imageParams.put("_image_height", String.valueOf(imageHeight));
        // True selects homme and false selects femme. The sizes become strings, so 150 is sent as
        // "150".
        imageParams.put("_for", male ? "homme" : "femme");
    }
}
