/*
 * Builds absolute file paths for profile photos, their temporary copies, doctor photos and
 * caller-given relative paths. Most are rooted at the app's internal files directory, and one is
 * rooted at the external files directory. Photo paths append a format pattern to getFilesDir(),
 * and each pattern begins with '/' to separate it from the directory.
 */
package ro.calmevan.wistim.utils;

import android.content.Context;

import ro.calmevan.wistim.data_model.Doctor;

public class Paths {

    /**
     * %1$s takes the profile id, so id 7 gives <filesDir>/profile/7/patient.png.
     */
    private static final String PROFILE_PHOTO_PATIENT = "/profile/%1$s/patient.png";

    /**
     * The temp patterns carry no id, so there is a single temporary file per role, shared across
     * profiles.
     */
    private static final String PROFILE_PHOTO_PATIENT_TEMP = "/profile/temp/patient.png";

    private static final String PROFILE_PHOTO_CONJOINT = "/profile/%1$s/conjoint.png";

    private static final String PROFILE_PHOTO_CONJOINT_TEMP = "/profile/temp/conjoint.png";

    /**
     * The doctor id comes first, then the photo value. Id 3 with photo "a.jpg" gives
     * /doctors/doctor3_a.jpg.
     */
    private static final String DOCTORS_PHOTOS_FILE = "/doctors/doctor%1$s_%2$s";

    public static final String MEDICAL_RECORD_FILE = "/profile/files/%1$s/%2$s";

    public static String getProfilePhotoPatient(Context context, long profileId) {
        return context.getFilesDir() + String.format(PROFILE_PHOTO_PATIENT, profileId);
    }

    public static String getProfilePhotoConjoint(Context context, long profileId) {
        return context.getFilesDir() + String.format(PROFILE_PHOTO_CONJOINT, profileId);
    }

    public static String getProfilePhotoPatientTemp(Context context) {
        return context.getFilesDir() + PROFILE_PHOTO_PATIENT_TEMP;
    }

    public static String getProfilePhotoConjointTemp(Context context) {
        return context.getFilesDir() + PROFILE_PHOTO_CONJOINT_TEMP;
    }

    public static String getLocalPath(Context context, String path) {
        // A '/' is inserted only when neither side already supplies one. A directory ending in
        // "files" with path "a/b.txt" gives "files/a/b.txt". If both sides supply a slash, the
        // result keeps both.
        boolean addSep = !context.getFilesDir().getAbsolutePath().endsWith("/") && !path.startsWith("/");
        return context.getFilesDir() + (addSep ? "/" : "") + path;
    }

    public static String getExternalLocalPath(Context context, String path) {
        // Applies the same separator rule as getLocalPath, but rooted at the app-specific external
        // files directory.
        String fileDir = context.getExternalFilesDir(null).getAbsolutePath();
        boolean addSep = !fileDir.endsWith("/") && !path.startsWith("/");
        return fileDir + (addSep ? "/" : "") + path;
    }

    public static String getDoctorPhotoPath(Context context, Doctor doc) {
        return context.getFilesDir() + String.format(DOCTORS_PHOTOS_FILE, doc.getId(), doc.getPhoto());
    }

}
