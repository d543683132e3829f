/*
 * Prepares the multipart pieces for uploading one medical record file: a file part named _file and
 * a map of plain-text parts for the session id, category id, label and exam date. The constructor
 * delegates to update, and update can be called again later to rebuild both pieces for another
 * record. getFile and getPartMap then return the current pieces for a multipart request.
 */
package ro.calmevan.wistim.services.requests;

import android.content.Context;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.MedicalRecordFile;
import ro.calmevan.wistim.utils.Paths;

public class UploadMedicalRecordHelper {

    private MultipartBody.Part file;
    private Map<String, RequestBody> partMap;

    public UploadMedicalRecordHelper(Context context, String userSid, MedicalRecordFile medicalRecordFile) {
        update(context, userSid, medicalRecordFile);
    }

    public void update(Context context, String userSid, MedicalRecordFile medicalRecordFile) {
        // The record's stored path is first resolved to a local path. The file's existence is not
        // checked here.
        String path = Paths.getLocalPath(context, medicalRecordFile.getPath());
        File file = new File(path);

        // The MIME type is guessed only from the file name extension; an unknown extension falls
        // back to a generic binary type.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        // The part's filename is the local file name, not the record label. The label travels
        // separately as _file_label_name.
        this.file = MultipartBody.Part.createFormData("_file", file.getName(),
                RequestBody.create(file, MediaType.parse(mimeType)));
        // A fresh map is created on every update, so a map returned by an earlier getPartMap call
        // keeps its old entries.
        this.partMap = new HashMap<>();
        RequestBody requestBodySid = RequestBody.create(userSid, MediaType.parse("text/plain"));
        // The numeric category id is sent as its decimal text; for example, 7 becomes "7" under
        // the key _exam_id.
        RequestBody requestBodyCategoryId = RequestBody.create(String.valueOf(medicalRecordFile.getCategoryId()), MediaType.parse("text/plain"));
        RequestBody requestBodyLabel = RequestBody.create(medicalRecordFile.getLabel(), MediaType.parse("text/plain"));

        // The exam date is formatted as a four-digit year, two-digit month and two-digit day
        // joined by hyphens, using the app locale and the default time zone. No time of day is
        // sent.
        RequestBody requestBodyExamDate  = RequestBody.create(
                                                new SimpleDateFormat("yyyy-MM-dd", WistimApp.locale).format(medicalRecordFile.getExamDate()),
                                                MediaType.parse("text/plain")
        );

        partMap.put("user_sid_", requestBodySid);
        partMap.put("_exam_id", requestBodyCategoryId);
        partMap.put("_file_label_name", requestBodyLabel);
        partMap.put("_exam_date", requestBodyExamDate);
    }

    public MultipartBody.Part getFile() {
        return file;
    }

    public Map<String, RequestBody> getPartMap() {
        return partMap;
    }
}
