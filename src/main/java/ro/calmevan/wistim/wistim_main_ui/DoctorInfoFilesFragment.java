/*
 * Lists doctor info files from the local DoctorInfoFilesDS data set, refreshes that set from a
 * remote service, and opens a tapped file in another app. onCreate fills the adapter from local
 * data, and onResume starts syncData when online. The sync result is posted through handler, and
 * the list is reloaded on both success and failure. onItemClick runs an AsyncTask that downloads
 * the file to local storage if it is not there yet, then sends an ACTION_VIEW intent through
 * FileProvider. fileLoader and fileProgressDialog are kept on the fragment so onDestroyView can
 * cancel the task and dismiss its dialog.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import java9.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.base.BaseFragment;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.DoctorInfoFile;
import ro.calmevan.wistim.data_sets.DoctorInfoFilesDS;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.interfaces.ActionCallback;
import ro.calmevan.wistim.interfaces.SimpleCallback;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.DoctorInfoFileService;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.responses.DoctorInfoFileResponse;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.Utils;

public class DoctorInfoFilesFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.txt_no_results)
    TextView textNoResults;
    @BindString(R.string.info_no_internet_connection)
    String strNoInternetConnection;

    DoctorInfoFilesAdapter listAdapter;
    /**
     * Set to false after a file viewer is launched, so returning from it does not resync. onResume
     * sets it back to true each time, so only that one resume is skipped.
     */
    private boolean shouldSyncOnResume = true;
    /**
     * Stops a second request from starting when onResume runs again before the first sync calls
     * back.
     */
    private boolean syncInProgress = false;
    /**
     * Bound to the looper of the thread that constructs the fragment. Sync completion is posted
     * through it, so the flags, callbacks and adapter updates run there rather than on the
     * completion thread.
     */
    private Handler handler = new Handler();
    Unbinder unbinder;
    private AsyncTask<Void, Void, Void> fileLoader = null;
    private ProgressDialog fileProgressDialog = null;
    private static final String TAG = DoctorInfoFilesFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built and filled before onCreateView attaches it, so cached rows show
        // before any sync.
        listAdapter = new DoctorInfoFilesAdapter(getContext());
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((WistimActivity) getActivity()).setToolbarTitle(R.string.doctor_info_files, R.drawable.ic_doctor_info_files_transparent);
        View view = inflater.inflate(R.layout.fragment_doctor_info_files, container, false);
        unbinder = ButterKnife.bind(this, view);

        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        // When the adapter is empty, the list is hidden and the no-results text is shown instead.
        listView.setEmptyView(textNoResults);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // cancel(false) does not interrupt doInBackground, but AsyncTask then skips onPostExecute,
        // so no dialog or intent is issued against a destroyed view.
        if (fileLoader != null) {
            fileLoader.cancel(false);
            fileLoader = null;
        }
        if (fileProgressDialog != null) {
            fileProgressDialog.dismiss();
            fileProgressDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three conditions must hold. The error callback also reloads, so a failed sync still
        // refreshes the list from local data.
        if (Utils.isOnline(getContext()) && shouldSyncOnResume && !syncInProgress) {
            syncInProgress = true;
            syncData(new SimpleCallback() {
                @Override
                public void callback() {
                    loadData();
                    syncInProgress = false;
                }
            }, new ActionCallback<Throwable>() {
                @Override
                public void callback(Throwable data) {
                    loadData();
                    syncInProgress = false;
                }
            });
        }
        shouldSyncOnResume = true;
    }

    private void syncData(final SimpleCallback callback, final ActionCallback<Throwable> errorCallback) {
        // One-element arrays act as mutable slots that the lambdas can write. One slot per
        // request: this method makes one request, so each array has one entry.
        final Boolean[] finishedProgress = {null};
        final Throwable[] errors = {null};

        finishedProgress[0] = false;
        CompletableFuture<DoctorInfoFileResponse> doctorInfoFiles = RetrofitClient.getClient().create(DoctorInfoFileService.class).getDoctorInfoFiles(new GenericRequest(WistimApp.connection.getToken()));
        doctorInfoFiles
                .whenComplete((response, e) -> {
                    // For a failed future, e is the cause and response is null. For a successful
                    // one, e is null.
                    if (!doctorInfoFiles.isCompletedExceptionally()) {
                        List<DoctorInfoFile> doctorInfoFileList = response != null ? response.getDoctorInfoFiles() : null;
                        // A null response or list skips the local synchronize; the slot is still
                        // set so the callback runs and syncInProgress is cleared.
                        if (doctorInfoFileList != null) {
                            // Runs on whatever thread completes the future. Only the flag and
                            // callback steps are posted to handler.
                            DoctorInfoFilesDS.getInstance().synchronize(doctorInfoFileList);
                        }

                        handler.post(() -> {
                            finishedProgress[0] = true;
                            syncDataProgress(finishedProgress, errors, callback, errorCallback);
                        });
                    } else {
                        handler.post(() -> {
                            finishedProgress[0] = true;
                            errors[0] = e;
                            syncDataProgress(finishedProgress, errors, callback, errorCallback);
                        });
                    }
                });
    }

    /**
     * Does nothing until every slot in finishedProgress is true. It then passes the first non-null
     * error to errorCallback and skips callback. For example, {true} with {null} runs callback,
     * while {true} with {e} runs only errorCallback(e).
     */
    private void syncDataProgress(final Boolean[] finishedProgress, final Throwable[] errors, final SimpleCallback callback, final ActionCallback<Throwable> errorCallback) {
        boolean finished = true;
        for (Boolean current : finishedProgress) {
            if (!current) {
                finished = false;
                break;
            }
        }
        if (!finished) {
            return;
        }

        boolean error = false;
        for (Throwable e : errors) {
            if (e == null) {
                continue;
            }

            if (errorCallback != null) {
                errorCallback.callback(e);
            }

            error = true;
            break;
        }

        if (!error && callback != null) {
            callback.callback();
        }
    }

    /**
     * Replaces the adapter's items with the whole local set, so it is called again after each
     * sync.
     */
    private void loadData() {
        List<DoctorInfoFile> data = DoctorInfoFilesDS.getInstance().getAll();
        listAdapter.setItems(data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DoctorInfoFile doctorInfoFile = listAdapter.getItem(position);
        // The server path is used twice: appended to WSUtils.GET_FILE as the download address, and
        // mapped under external storage as the local copy, which acts as a cache.
        final String filePath = doctorInfoFile.getFilePath();
        final String localFilePath = Paths.getExternalLocalPath(getContext(), doctorInfoFile.getFilePath());

        fileLoader = new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            boolean fileExists = false;
            // Filled when the file could not be fetched and shown in the failure dialog.
            String errorMessage = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Published to the fragment so onDestroyView can dismiss it if the view goes away
                // mid-load.
                fileProgressDialog = progressDialog;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // An existing local copy is opened directly, with no network access.
                fileExists = Utils.fileExists(localFilePath);
                if (!fileExists) {
                    boolean online = Utils.isOnline(getContext());
                    if (online) {
                        try {
                            InputStream fileStream = WSUtils.getFileStream(WSUtils.GET_FILE + filePath);
                            fileExists = Utils.saveStreamToFile(fileStream, localFilePath);
                        } catch (WSException e) {
                            errorMessage = e.getMessage();
                            LogEntry logEntry = new LogEntry();
                            logEntry.type = "Exception";
                            logEntry.data = e;
                            if (RemoteConfig.remoteLoggingEnabled) {
                                RemoteLog.write(logEntry);
                            }
                            LogDS.getInstance().write(logEntry);
                        }
                    } else {
                        errorMessage = strNoInternetConnection;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                // fileExists is false when there was no connection, when the download threw, or
                // when saveStreamToFile returned false.
                if (!fileExists) {
                    new AlertDialog.Builder(getContext())
                            .setCancelable(false)
                            .setTitle(R.string.cannot_open_file)
                            .setMessage(errorMessage)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    File data = new File(localFilePath);
                    String extension = Utils.getFileExtension(data.getName());
                    // getMimeTypeFromExtension returns null for an unknown extension, and the
                    // intent then carries no type.
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    // The authority string must match a FileProvider declared in the app manifest.
                    // Otherwise getUriForFile throws.
                    Uri dataUri = FileProvider.getUriForFile(getContext(), "ro.calmevan.wistim.fileprovider", data);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(dataUri, type);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Grants the receiving app access to this content URI only.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    try {
                        startActivity(intent);
                        // Set only after the activity starts, so a failed launch still lets the
                        // next resume sync.
                        shouldSyncOnResume = false;
                    } catch (Exception ex) {
                        new AlertDialog.Builder(getContext())
                                .setCancelable(false)
                                .setTitle(R.string.cannot_open_file)
                                .setMessage(ex.getMessage())
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
            }
        }.execute();
    }
}
