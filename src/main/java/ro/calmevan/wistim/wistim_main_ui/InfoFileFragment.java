/*
 * Shows one InfoFile, looked up by the id in the fragment arguments: its title, justified content,
 * an optional header image, and buttons to open an attached file or play a video. onCreateView
 * binds the views with ButterKnife, then bindData fills them and wires each button only when a
 * file path or video id is present. The header image and the attached file are read from local
 * storage and downloaded through WSUtils when missing. Both loads run on AsyncTasks kept in fields
 * so onDestroyView can cancel them and dismiss the file progress dialog. Download errors are
 * written to LogDS, and also to RemoteLog when remote logging is enabled.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.File;
import java.io.InputStream;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.InfoFile;
import ro.calmevan.wistim.data_sets.InfoFilesDS;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.Utils;

public class InfoFileFragment extends Fragment {

    private static final String TAG = "InfoFileFragment";

    /**
     * Read with getLong in onCreate, so the caller must store the id as a long; getLong returns 0
     * when the key is missing.
     */
    public static final String ARG_INFO_FILE_ID = "infoFileId";

    /**
     * Resource file dependencies
     */

    @BindString(R.string.info_no_internet_connection)
    String strNoInternetConnection;

    Unbinder unbinder;

    /**
     * Data
     */
    private long infoFileId;
    /**
     * Loaded once in onCreate; onCreateView and bindData read it without a null check, so the id
     * must exist in InfoFilesDS.
     */
    private InfoFile infoFile;

    /**
     * Views
     */
    @BindView(R.id.txt_title)
    TextView titleTextView;

    @BindView(R.id.txt_content)
    TextView contentTextView;

    @BindView(R.id.btn_view_video)
    Button viewVideoButton;

    @BindView(R.id.btn_view_file)
    Button viewFileButton;

    /**
     * Filled by loadImage's onPostExecute, or hidden with GONE when the file has no header image
     * path.
     */
    @BindView(R.id.imageView)
    ImageView headerImageView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        infoFileId = getArguments().getLong(ARG_INFO_FILE_ID);
        infoFile = InfoFilesDS.getInstance().findById(infoFileId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((WistimActivity) getActivity()).setToolbarTitle(infoFile.getTitle(), R.color.transparent);
        View view = inflater.inflate(R.layout.fragment_info_file, container, false);
        // Must come before bindData, because it fills every @BindView field that bindData uses.
        unbinder = ButterKnife.bind(this, view);

        titleTextView.setTypeface(Utils.getFontOpenSansSemibold(getContext()));
        contentTextView.setTypeface(Utils.getFontOpenSans(getContext()));
        // setJustificationMode exists only from API 26, so older devices keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contentTextView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }

        // Bind content
        bindData();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel(false) does not interrupt a doInBackground that is already running, but it stops
        // onPostExecute from running, so the tasks never touch the views released by unbind.
        unbinder.unbind();
        if (imageLoader != null) {
            imageLoader.cancel(false);
            imageLoader = null;
        }
        if (fileLoader != null) {
            fileLoader.cancel(false);
            fileLoader = null;
        }
        // Dismissed here because viewFile's onPostExecute, which would normally dismiss it, does
        // not run after the task is cancelled.
        if (fileProgressDialog != null) {
            fileProgressDialog.dismiss();
            fileProgressDialog = null;
        }
    }

    /**
     * Binds data on views.
     */
    private void bindData() {

        titleTextView.setText(infoFile.getTitle());
        contentTextView.setText(this.infoFile.getContent());

        // File
        boolean hasFile = !TextUtils.isEmpty(infoFile.getFilePath());
        // TextUtils.isEmpty treats both null and "" as absent.
        boolean hasVideo = !TextUtils.isEmpty(infoFile.getVideoId());

        // INVISIBLE rather than GONE, so a hidden button keeps its place in the layout.
        viewFileButton.setVisibility(hasFile ? View.VISIBLE : View.INVISIBLE);
        if (hasFile) {
            viewFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewFile();
                }
            });
        }
        viewVideoButton.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
        if (hasVideo) {
            viewVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewVideo();
                }
            });
        }

        String imagePath = infoFile.getHeaderImagePath();
        // Only a null path hides the image; any other value goes to loadImage.
        if (imagePath != null) {
            // The server path is used twice: mapped to a local file path here, and appended to
            // WSUtils.GET_FILE for the download.
            String localImagePath = Paths.getLocalPath(getContext(), imagePath);
            loadImage(localImagePath, imagePath);
        } else {
            headerImageView.setVisibility(View.GONE);
        }
    }

    /**
     * This is kept as a field so onDestroyView can cancel it. viewFile's task and its progress
     * dialog are tracked the same way.
     */
    private AsyncTask<Void, Void, Bitmap> imageLoader = null;

    private AsyncTask<Void, Void, Void> fileLoader = null;
    /**
     * Set in onPreExecute to the same dialog the task holds, so onDestroyView can dismiss it.
     */
    private ProgressDialog fileProgressDialog = null;

    /**
     * Loads the header image from disk, downloading it first if missing.
     */
    private void loadImage(final String localImagePath, final String imagePath) {
        imageLoader = new AsyncTask<Void, Void, Bitmap>() {
            // Becomes true only when the image was just downloaded, so a freshly fetched image
            // fades in while a cached one appears at once.
            boolean fadeIn = false;
            @Override
            protected Bitmap doInBackground(Void... params) {
                boolean result = Utils.fileExists(localImagePath);
                if (!result) {
                    try {
                        // result becomes whatever saveStreamToFile returns; fadeIn is set only if
                        // no WSException was thrown.
                        result = Utils.saveStreamToFile(WSUtils.getFileStream(WSUtils.GET_FILE + imagePath), localImagePath);
                        fadeIn = true;
                    } catch (WSException e) {
                        LogEntry entry = new LogEntry();
                        entry.type = "Exception";
                        entry.data = e;
                        if (RemoteConfig.remoteLoggingEnabled) {
                            RemoteLog.write(entry);
                        }
                        LogDS.getInstance().write(entry);
                    }
                }
                // decodeFile can also return null for an unreadable file, and onPostExecute
                // ignores a null bitmap.
                return result ? BitmapFactory.decodeFile(localImagePath) : null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    if (fadeIn) {
                        headerImageView.setAlpha(0.0f);
                        headerImageView.setImageBitmap(bitmap);
                        // The image starts fully transparent and animates to opaque over 500 ms.
                        headerImageView.animate().setDuration(500).alpha(1.0f);
                    } else {
                        headerImageView.setImageBitmap(bitmap);
                    }
                }
            }
        };
        // Runs on the parallel thread pool rather than the serial executor that execute() uses, so
        // the header download does not queue ahead of the file download started in viewFile.
        imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tries to open or download the file first
     */
    private void viewFile() {
        // Attached files use the path from getExternalLocalPath, while the header image uses
        // getLocalPath; the FileProvider URI below is built from this path.
        final String localFilePath = Paths.getExternalLocalPath(getContext(), this.infoFile.getFilePath());

        // Each tap creates a new task and overwrites fileLoader, so onDestroyView cancels only the
        // latest one.
        fileLoader = new AsyncTask<Void, Void, Void>() {

            ProgressDialog progressDialog;
            boolean fileExists = false;
            // Stays empty unless the device is offline or the download throws; if saveStreamToFile
            // returns false without throwing, the error dialog has an empty message.
            String errorMessage = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.loading));
                // Not cancelable, so it stays until onPostExecute or onDestroyView dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                fileProgressDialog = progressDialog;

            }

            @Override
            protected Void doInBackground(Void... params) {

                // Check if file exists on disk
                fileExists = Utils.fileExists(localFilePath);

                if (!fileExists) {

                    // The file doesn't exist on local disk
                    // Check if there is an active internet connection in order to download the file from server
                    if (!Utils.isOnline(getContext())) {
                        errorMessage = strNoInternetConnection;
                        return null;
                    }

                    try {

                        InputStream is = WSUtils.getFileStream(WSUtils.GET_FILE + infoFile.getFilePath());
                        // fileExists becomes the save result, which decides between opening the
                        // file and showing the error dialog.
                        fileExists = Utils.saveStreamToFile(is, localFilePath);

                    } catch (WSException e) {
                        // The exception's message becomes the text of the error dialog shown in
                        // onPostExecute.
                        errorMessage = e.getMessage();
                        LogEntry entry = new LogEntry();
                        entry.type = "Exception";
                        entry.data = e;
                        if (RemoteConfig.remoteLoggingEnabled) {
                            RemoteLog.write(entry);
                        }
                        LogDS.getInstance().write(entry);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                progressDialog.dismiss();

                // Go on and try to show the file to the user
                if (fileExists) {

                    File file = new File(localFilePath);
                    String fileExtension = Utils.getFileExtension(file.getName());
                    MimeTypeMap map = MimeTypeMap.getSingleton();
                    // An extension MimeTypeMap does not know yields a null type, and the intent is
                    // then sent with no MIME type.
                    String mimetype = map.getMimeTypeFromExtension(fileExtension);
                    // getUriForFile throws unless this authority matches a FileProvider the app
                    // declares and the path lies in one of its configured roots.
                    Uri contentUri = FileProvider.getUriForFile(getContext(), "ro.calmevan.wistim.fileprovider", file);

                    Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                    openFileIntent.setDataAndType(contentUri, mimetype);
                    openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The grant flags let the viewing app open the content URI; without them it
                    // could not read the file.
                    openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        startActivity(openFileIntent);
                    }
                    catch(ActivityNotFoundException e) {
                        new AlertDialog.Builder(getContext())
                                .setCancelable(false)
                                .setTitle(R.string.cannot_open_file)
                                .setMessage(R.string.no_suitable_app_found)
                                .setNeutralButton(R.string.ok, (dialog, whichButton) -> {
                                    dialog.dismiss();
                                })
                                .show();
                    }

                } else {
                    // Covers both the offline case, with the no-connection string, and a failed
                    // download, with the exception message or an empty one.
                    new AlertDialog.Builder(getContext())
                            .setCancelable(false)
                            .setTitle(R.string.cannot_open_file)
                            .setMessage(errorMessage)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }.execute();
    }

    /**
     * Starts video player activity and plays the video
     */
    private void viewVideo() {

        // Playback requires the YouTube app; without it the user is prompted to install it and
        // nothing else happens.
        if (!Utils.isAppInstalled(getContext(), "com.google.android.youtube")) {
            Utils.promptInstallApp(getContext(), "com.google.android.youtube");
            return;
        }

        Intent intent = new Intent(getActivity().getApplicationContext(), VideoActivity.class);
        // VideoActivity receives the video id under the "extraVideoId" key.
        intent.putExtra("extraVideoId", infoFile.getVideoId());

        try {
            startActivity(intent);
        } catch (Exception ex) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.cant_play_video);
            builder.setMessage(ex.getMessage());
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
}
