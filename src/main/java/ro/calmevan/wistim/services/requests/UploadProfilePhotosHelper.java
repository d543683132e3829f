/*
 * Builds up to two multipart image parts from local file paths: f_photo_ for the patient photo and
 * m_photo_ for the photo returned by getConjointPhoto. The MIME type of each part is guessed only
 * from the file name's extension. Parts that are not built stay null, so callers must check each
 * getter before adding its part to a request.
 */
package ro.calmevan.wistim.services.requests;

import java.io.File;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UploadProfilePhotosHelper {

    private MultipartBody.Part patientPhoto;
    private MultipartBody.Part conjointPhoto;

    public UploadProfilePhotosHelper(String patientFilePath, String conjointFilePath) {
        // A null or empty patient path skips this part and leaves patientPhoto null.
        if(patientFilePath != null && !patientFilePath.isEmpty()) {
            File file = new File(patientFilePath);
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            this.patientPhoto = MultipartBody.Part.createFormData("f_photo_", file.getName(),
                    RequestBody.create(MediaType.parse(mimeType), file));
        }

        // The same rule applies to the second path: if it is skipped, conjointPhoto stays null.
        if(conjointFilePath != null && !conjointFilePath.isEmpty()) {
            File file = new File(conjointFilePath);
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            this.conjointPhoto = MultipartBody.Part.createFormData("m_photo_", file.getName(),
                    RequestBody.create(MediaType.parse(mimeType), file));
        }
    }

    /**
     * Fills only the patient part, so conjointPhoto always stays null with this constructor.
     */
    public UploadProfilePhotosHelper(String filePath) {
        File file = new File(filePath);
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        this.patientPhoto = MultipartBody.Part.createFormData("f_photo_", file.getName(),
                RequestBody.create(MediaType.parse(mimeType), file));
    }

    public MultipartBody.Part getPatientPhoto() {
        return patientPhoto;
    }

    public MultipartBody.Part getConjointPhoto() {
        return conjointPhoto;
    }
}
