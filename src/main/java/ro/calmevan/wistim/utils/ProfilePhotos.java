/*
 * Loads the patient's or the conjoint's profile photo off the main thread and shows it as a
 * rounded image. The background step picks the person from the shared WistimApp.profile. If that
 * person has a server photo path, it downloads the file once into a path keyed by the connection
 * id and decodes it; otherwise it decodes the temporary local photo if one exists. The bitmap is
 * then applied to the ImageView on the main thread. A shared two-element flag array is also kept
 * for anyUpdated to check.
 */
package ro.calmevan.wistim.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.data_sets.LogDS;

public class ProfilePhotos {

    private static final String TAG = "ProfilePhotos";

    /**
     * Public and mutable; anyUpdated returns the OR of its two elements.
     */
    public static boolean[] profilePhotoUpdated = {false, false};

    public static boolean anyUpdated() {
        return profilePhotoUpdated[0] || profilePhotoUpdated[1];
    }

    public static void loadProfilePhoto(final Context context, final ImageView whereToLoad, final boolean isConjoint) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                // This single square dimension is passed to the decoder as both the width and the
                // height.
                int photoSize = context.getResources().getDimensionPixelSize(R.dimen.profile_photo_size);
                Person person;
                if (isConjoint) {
                    person = WistimApp.profile.getConjoint();
                } else {
                    person = WistimApp.profile.getPatient();
                }
                // If there is no person, no bitmap is produced and the ImageView keeps its current
                // image.
                if (person != null) {
                    String photo = person.getPhotoPath();
                    if (!TextUtils.isEmpty(photo)) {

                        // server photo
                        String dwFile;
                        if (isConjoint) {
                            // The cached file is keyed by connection id, not by the server photo
                            // path, so while that file exists a different server path is not
                            // downloaded again.
                            dwFile = Paths.getProfilePhotoConjoint(context, WistimApp.connection.getId());
                        } else {
                            dwFile = Paths.getProfilePhotoPatient(context, WistimApp.connection.getId());
                        }
                        // The download happens only when no cached copy exists. A WSException is
                        // written to the local log, and to the remote log when that is enabled,
                        // and decoding is still attempted on the same path afterwards.
                        if (!Utils.fileExists(dwFile)) {
                            try {
                                // The person's server photo path is appended to the GET_FILE
                                // prefix to form the request.
                                Utils.saveStreamToFile(WSUtils.getFileStream(WSUtils.GET_FILE + photo), dwFile);
                            } catch (WSException e) {
                                LogEntry logEntry = new LogEntry();
                                logEntry.type = "Exception";
                                logEntry.data = e;
                                if (RemoteConfig.remoteLoggingEnabled) {
                                    RemoteLog.write(logEntry);
                                }
                                LogDS.getInstance().write(logEntry);
                            }
                        }
                        return Utils.decodeSampledBitmapFromResourceMemOpt(dwFile, photoSize, photoSize);
                    } else {
                        // temp photo
                        String tmpFile;
                        if (isConjoint) {
                            tmpFile = Paths.getProfilePhotoConjointTemp(context);
                        } else {
                            tmpFile = Paths.getProfilePhotoPatientTemp(context);
                        }
                        // When there is neither a server path nor a temp file, the task falls
                        // through and returns null.
                        if (Utils.fileExists(tmpFile)) {
                            return Utils.decodeSampledBitmapFromResourceMemOpt(tmpFile, photoSize, photoSize);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap res) {
                // onPostExecute runs on the main thread, so the view is touched only here; a null
                // result leaves it unchanged.
                if (res != null) {
                    setProfilePhoto(context, res, whereToLoad);
                }
            }
        }.execute();
    }

    private static void setProfilePhoto(Context context, Bitmap photo, ImageView mProfilePhoto) {
        // The radius is half of profile_photo_couple_size, which is a different dimension from the
        // decode size. The cast truncates, so 121 px gives a corner radius of 60.
        int imagePixelRadius = (int) (context.getResources().getDimension(R.dimen.profile_photo_couple_size) / 2);

        // circular profile image
        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), photo);
        roundedBitmapDrawable.setCornerRadius(imagePixelRadius);
        mProfilePhoto.setImageDrawable(roundedBitmapDrawable);
    }
}
