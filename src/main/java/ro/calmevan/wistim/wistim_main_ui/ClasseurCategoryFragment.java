/*
 * Shows the medical record files of one category in a four-column grid and lets the user open, add
 * and delete them. Files are read from the local MedicalRecordFileDS store; onResume first pulls
 * the category's file list from the server when online, and a sync-complete broadcast, registered
 * only while resumed, triggers a local reload. Opening a file downloads it first when no local
 * copy exists, then hands a FileProvider URI to a viewer app. Adding copies a picked document or
 * camera photo into app storage, asks for a label and exam date, inserts the record and uploads
 * it, and removes the record again if the upload fails. The files list is the same object the
 * adapter shows, and currentAction decides the options menu, the command button and which rows can
 * be selected.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import java9.util.concurrent.CompletableFuture;
import java9.util.stream.Collectors;
import java9.util.stream.StreamSupport;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.SyncronizationManager;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.ThumbnailLoaderTask;
import ro.calmevan.wistim.data_model.FileCategory;
import ro.calmevan.wistim.data_model.MedicalRecordFile;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.data_sets.MedicalRecordFileDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.DownloadMedicalRecordService;
import ro.calmevan.wistim.services.FileListService;
import ro.calmevan.wistim.services.UploadMedicalRecordService;
import ro.calmevan.wistim.services.requests.DeleteFilesBody;
import ro.calmevan.wistim.services.requests.DownloadMedicalRecordRequest;
import ro.calmevan.wistim.services.requests.FileListRequest;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.requests.MarkFilesAsReadRequest;
import ro.calmevan.wistim.services.requests.UploadMedicalRecordHelper;
import ro.calmevan.wistim.services.responses.UploadFileResponse;
import ro.calmevan.wistim.utils.ItemClickSupport;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.ThrowableUtils;
import ro.calmevan.wistim.utils.UCompletableFuture;
import ro.calmevan.wistim.utils.Utils;

public class ClasseurCategoryFragment extends Fragment {

    private static final String TAG = ClasseurCategoryFragment.class.getSimpleName();

    /**
     * Argument key; when true, canUploadFiles becomes false and the options menu is switched off,
     * so neither adding nor deleting is offered.
     */
    public static final String ARG_NO_UPLOAD_PERMITED = "no_upload";

    TextView textNoFiles;
    LinearLayout commandsLayout;
    RecyclerView filesRecyclerView;
    Button button;

    private final Handler handler = new Handler();
    private BroadcastReceiver syncCompleteBroadcastReceiver;
    private IntentFilter syncCompleteIntentFilter;


    /**
     * Modes for currentAction: ACTION_NONE shows the normal menu and hides the command panel,
     * while the other two show the cancel menu, a command button and per-row checkboxes.
     * ACTION_SYNC also keeps already synced files unselectable.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_SYNC = 1;
    private static final int ACTION_DELETE = 2;

    /**
     * Changed by the menu and the command button; after each change the menu is rebuilt and
     * updateCommandsPanel called so both match it.
     */
    int currentAction = ACTION_NONE;

    ItemClickSupport itemClickSupport;

    /**
     * Passed as is to the system document picker, which understands the wildcard entries; only
     * documents of these types are offered for selection.
     */
    public static String[] ACCEPTED_MIME_TYPES = new String[]{
            "image/*",
            "video/*",
            "text/plain",
            "application/pdf",
            "application/msword",
            "application/word",
            "application/msexcel",
            "application/excel",
            "application/mspowerpoint",
            "application/powerpoint",
    };

    /**
     * Resolved from the category argument in onCreate; its index keys every local query, server
     * list request and new record.
     */
    private FileCategory fileCategory;
    private boolean canUploadFiles;

    /**
     * Same list object the adapter holds after setItems, so deleteLocalFiles and saveFile edit it
     * in place and only send item-level notifications; loadFiles replaces it with a fresh query
     * result.
     */
    private List<MedicalRecordFile> files;
    FilesAdapter filesAdapter;

    /**
     * Target of the camera capture: set before the camera is launched and read back in the
     * cameraLauncher callback. photoUri is written to the saved instance state so the callback
     * still finds it if the fragment is re-created while the camera app is in front.
     */
    private Uri photoUri;
    private File photoFile;

    /**
     * Set only by the add-file choices in onOptionsItemSelected and cleared only by onResume, so
     * it affects just the next resume.
     */
    private boolean pendingOperation = false;

    /**
     * The empty Bundle lets requireArguments in onCreate succeed even when no arguments are
     * supplied; then getInt gives category 0 and getBoolean gives false, meaning uploads are
     * allowed.
     */
    public ClasseurCategoryFragment() {
        super();
        Bundle args = new Bundle();
        setArguments(args);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        int category = this.requireArguments().getInt("category");
        fileCategory = FileCategory.get(category);

        // The flag is inverted: a missing or false argument keeps uploading allowed, and the menu
        // is shown only in that case.
        canUploadFiles = !this.requireArguments().getBoolean(ARG_NO_UPLOAD_PERMITED);
        setHasOptionsMenu(canUploadFiles);

        // A sync-complete broadcast only triggers a re-read of the local store; its intent is not
        // read. The receiver is built once here, registered in resume and unregistered in onPause,
        // so it fires only while the fragment is resumed.
        syncCompleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadFiles();
            }
        };
        syncCompleteIntentFilter = new IntentFilter("ro.calmevan.wistim.ACTION_SYNC_COMPLETE");
    }

    /**
     * Requires the host to be a WistimActivity, since the cast throws otherwise; the toolbar title
     * and icon come from the category.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Activity activity = requireActivity();
        WistimActivity wistimActivity = (WistimActivity) activity;
        wistimActivity.setToolbarTitle(fileCategory.getStringRes(), fileCategory.getDrawableTransparentRes());

        View view = layoutInflater.inflate(R.layout.classeur_category_layout, viewGroup, false);

        textNoFiles = view.findViewById(R.id.txt_no_files);
        filesRecyclerView = view.findViewById(R.id.recycler_view_files);
        filesRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        filesAdapter = new FilesAdapter(getContext());
        filesRecyclerView.setAdapter(filesAdapter);

        // loadFiles uses textNoFiles and filesAdapter, so it must run after both are assigned
        // above; it also reports the loaded files as seen to the server.
        loadFiles();

        itemClickSupport = ItemClickSupport.addTo(filesRecyclerView);
        // In select mode a tap toggles the row unless the mode is sync and the file is already
        // synced, the same rule onBindViewHolder uses to hide the checkbox; outside select mode
        // the tap opens the file. Position indexes files, which is also the adapter's list.
        itemClickSupport.setOnItemClickListener((recyclerView, position, v) -> {
            if (filesAdapter.isInSelectMode()) {
                MedicalRecordFile file = files.get(position);
                boolean canSelectItem = !(currentAction == ACTION_SYNC && file.isSynced());
                if (canSelectItem) {
                    filesAdapter.toggleSelectItem(position);
                }
            } else {
                viewFile(files.get(position));
            }
        });

        commandsLayout = view.findViewById(R.id.ll_commands);
        button = commandsLayout.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // endSelectMode leaves select mode and returns the picked files as a new list, so
                // later resets of the adapter do not change the list handed to the delete flow.
                List<MedicalRecordFile> selectedFiles = filesAdapter.endSelectMode();
                boolean isFilesPresent = checkSelectionNotEmpty(currentAction, selectedFiles);
                // With nothing picked, checkSelectionNotEmpty has already shown a dialog; select
                // mode is reopened with the same action and the rest is skipped, so the command
                // panel stays up. beginSelectMode also clears the old picks.
                if (!isFilesPresent) {
                    filesAdapter.beginSelectMode(currentAction);
                    return;
                }

                // Deletion waits for the confirmation dialog, but the reset below runs right away,
                // so the screen is back in normal mode while the dialog is open and deleteFiles
                // runs only after Yes.
                if (currentAction == ACTION_DELETE) {
                    askForDeleteConfirmation(selectedFiles)
                            .thenAccept(ok -> {
                                if(ok)
                                    deleteFiles(selectedFiles);
                            });
                }

                currentAction = ACTION_NONE;
                // Turning the flag off and on makes the host rebuild the menu, so
                // onCreateOptionsMenu inflates the normal menu for ACTION_NONE.
                setHasOptionsMenu(false);
                setHasOptionsMenu(true);
                updateCommandsPanel();
            }
        });

        updateCommandsPanel();

        return view;
    }

    /**
     * Opens a file in a viewer app, showing a non-cancelable progress dialog while any download
     * runs.
     */
    private void viewFile(MedicalRecordFile file) {
        Context context = getContext();
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(getString(R.string.loading));
        progress.setCancelable(false);
        progress.show();

        Activity activity = requireActivity();
        Context appContext = activity.getApplicationContext();
        String permanentFilePath = Paths.getLocalPath(appContext, file.getPath());
        final File localFile = new File(permanentFilePath);

        // A local copy counts only if the record says it was downloaded or created on this device
        // and the file is really on disk; otherwise it is fetched again to the same path.
        boolean fileDownloaded = file.getDownloadedOn() != null || file.isLocal();

        if (fileDownloaded && localFile.exists()) {
            viewLocalFile(localFile);
            progress.dismiss();
            return;
        }

        // exceptionally turns a failure into a null result after showing the error dialog, so
        // thenRun dismisses the progress dialog after either outcome. The download writes to the
        // same permanent path computed above, which viewLocalFile then opens.
        downloadFile(file)
            .thenAccept(v -> viewLocalFile(localFile))
            .exceptionally(ex -> {
                handleDownloadFileException(ex);
                return null;
            })
            .thenRun(() -> progress.dismiss());
    }

    /**
     * Downloads a file's content with the session token, writes it to the file's permanent local
     * path, then stamps downloadedOn and stores the record. The database update runs on
     * AsyncTask.SERIAL_EXECUTOR, so writes queued there run one after another off the calling
     * thread; the returned future completes only after that update.
     */
    private CompletableFuture<Void> downloadFile(MedicalRecordFile file) {
        Context context = requireActivity().getApplicationContext();
        String permanentFilePath = Paths.getLocalPath(context, file.getPath());

        DownloadMedicalRecordService service = RetrofitClient.getClient().create(DownloadMedicalRecordService.class);
        DownloadMedicalRecordRequest request = new DownloadMedicalRecordRequest(WistimApp.connection.getToken(), file);
        return UCompletableFuture.onMainThread(service
                .downloadMedicalRecord(request)
                .thenCompose(response -> {
                    InputStream responseBody = response.byteStream();
                    Utils.saveStreamToFile(responseBody, permanentFilePath);
                    file.setDownloadedOn(new Date());
                    return CompletableFuture.runAsync(
                            () -> MedicalRecordFileDS.getInstance().update(file),
                            AsyncTask.SERIAL_EXECUTOR
                    );
                })
        );
    }

    /**
     * Shows the server message that ThrowableUtils pulls out of the failure.
     */
    private void handleDownloadFileException(Throwable ex) {
        new AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setTitle(R.string.cannot_open_file)
                .setMessage(ThrowableUtils.extractServerMessageFromThrowable(ex))
                .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Opens a local file in another app through a FileProvider content URI, with the MIME type
     * guessed from the file extension.
     */
    private void viewLocalFile(File localFile) {
        Context context = requireContext();

        Uri fileUri = FileProvider.getUriForFile(context, "ro.calmevan.wistim.fileprovider", localFile);

        String extension = Utils.getFileExtension(localFile.getName());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // getMimeTypeFromExtension returns null for an unknown extension; the intent then carries
        // the URI without a type.
        String type = mime.getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, type);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // NEW_TASK starts the viewer in its own task, the read-grant flag lets it read the content
        // URI, and NO_HISTORY keeps it out of the history once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // startActivity throws when no installed app handles the intent; that case ends in the
        // dialog below instead of a crash.
        try {
            startActivity(intent);
        } catch (Exception e) {
            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(R.string.cannot_open_file)
                    .setMessage(R.string.no_suitable_app_found)
                    .setNeutralButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }


    /**
     * Bundle keys for the two fields below; onSaveInstanceState writes them and
     * onViewStateRestored reads them back.
     */
    private static final String STATE_CHOOSEN_PHOTO = "ClasseurCategoryChoosenPhoto";
    private static final String STATE_PHOTO_URI = "ClasseurCategoryPhotoUri";
    private File chosenPhoto;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null values are written, and the restore side only overwrites a field when a
        // value is found.
        if (chosenPhoto != null) {
            outState.putSerializable(STATE_CHOOSEN_PHOTO, chosenPhoto);
        }
        if (photoUri != null) {
            outState.putParcelable(STATE_PHOTO_URI, photoUri);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Null on first creation; a restored photoUri is what cameraLauncher later passes to
        // saveFile.
        if (savedInstanceState != null) {
            Serializable photo = savedInstanceState.getSerializable(STATE_CHOOSEN_PHOTO);
            if (photo != null)
                chosenPhoto = (File) photo;
            Uri uri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
            if (uri != null)
                photoUri = uri;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = requireContext();

        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(syncCompleteBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingOperation) {
            // pendingOperation is set just before the picker or camera is launched. Coming back
            // from them skips the server refresh once and only re-registers the receiver and
            // reloads locally.
            pendingOperation = false;
            resume();
            return;
        }

        // Offline, the server refresh is skipped and only the local data is shown.
        Context context = getContext();

        if (!Utils.isOnline(context)) {
            resume();
            return;
        }

        // Unlike the dialogs used for viewing and syncing, this one is cancelable; dismissing it
        // does not stop the request.
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(getString(R.string.please_wait));
        progress.show();

        // updateFileList swallows its own errors, so this continuation always runs and the dialog
        // is always dismissed. A screen left meanwhile registers nothing: its next onResume does.
        updateFileList().thenRun(() -> {
            if (isResumed()) resume();
            progress.dismiss();
        });
    }

    /**
     * Registers the sync receiver and reloads from the local store; onResume calls it only after
     * any server refresh has been saved, so the reload sees the new list.
     */
    private void resume() {
        Context context = requireContext();

        // Register to receive the sync complete broadcasts
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(syncCompleteBroadcastReceiver, syncCompleteIntentFilter);

        loadFiles();
    }

    /**
     * Asks the server for the category's file list with the session token and passes the result to
     * saveCategoryFiles; a null response leaves the local store as it was.
     */
    private CompletableFuture<Void> updateFileList() {
        int categoryIndex = fileCategory.getIndex();

        FileListService service = RetrofitClient.getClient().create(FileListService.class);
        return UCompletableFuture.onMainThread(service
                .getFileList(new FileListRequest(WistimApp.connection.getToken(), categoryIndex))
        ).thenAccept(response -> {
            if (response != null) {
                MedicalRecordFileDS.getInstance().saveCategoryFiles(categoryIndex, response.getFiles());
            }
        }).exceptionally(e -> {
            Log.e(TAG, "Failed to update file list", e);
            return null;
        });
    }

    /**
     * Re-reads the category from the local store and replaces both files and the adapter's items
     * with the result. Every call with at least one file also reports all of them as seen to the
     * server and then resyncs the category counters, so network requests go out each time it runs
     * from onCreateView, resume, the sync broadcast or syncFiles.
     */
    private void loadFiles() {
        files = MedicalRecordFileDS.getInstance().findByCategoryId(fileCategory.getIndex());
        int filesCount = files.size();
        textNoFiles.setVisibility(filesCount > 0 ? View.GONE : View.VISIBLE);
        filesAdapter.setItems(files);

        // Mark the loaded files as read since they have been shown to the user
        if (files != null && files.size() > 0) {
            FileListService service = RetrofitClient.getClient().create(FileListService.class);
            service.markFilesAsSeen(new MarkFilesAsReadRequest(this.files))
                    .thenCompose(response -> SyncronizationManager.syncCategoryFileCounts(new GenericRequest(WistimApp.connection.getToken())))
                        .thenAccept(response -> {
                            Log.v(TAG, "Files marked as read and category file counts synced");
                            // The counters are updated through handler, which posts to the looper
                            // of the thread that constructed the fragment; the activity may be
                            // gone by then, hence the null check.
                            handler.post(() -> {
                                WistimActivity activity = (WistimActivity) getActivity();
                                if (activity != null) {
                                    activity.updateCounters();
                                }
                            });
                        }
                    )
                    .exceptionally(e -> {
                        // A failure in either request is only logged; the list already shown stays
                        // as it is.
                        Log.e(TAG, "Error in marking files as read or in syncing category counts");
                        return null;
                    });
        }
    }

    /**
     * Returns true when something was picked. With an empty selection it shows a dialog titled for
     * the action and returns false; for example ACTION_DELETE with no picks shows the delete title
     * and the no-files message.
     */
    private boolean checkSelectionNotEmpty(int action, List<MedicalRecordFile> selectedFiles) {
        if (selectedFiles.isEmpty()) {

            int titleId;
            switch (action) {
                case ACTION_SYNC:
                    titleId = R.string.confirm_sync_files_title;
                    break;

                case ACTION_DELETE:
                    titleId = R.string.confirm_delete_files_title;
                    break;

                default:
                    titleId = R.string.empty_string;
                    break;

            }

            new AlertDialog.Builder(requireContext())
                    .setCancelable(false)
                    .setTitle(titleId)
                    .setMessage(R.string.no_files_selected)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Turns the Yes/No dialog into a future: Yes completes it with true, No with false. Back and
     * outside taps do not close the dialog, so only the two buttons settle it.
     */
    private CompletableFuture<Boolean> askForDeleteConfirmation(List<MedicalRecordFile> selectedFiles) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        new AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setTitle(R.string.confirm_delete_files_title)
                .setMessage(R.string.confirm_delete_files_message)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        future.complete(false);
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        future.complete(true);
                    }
                })
                .show();
        return future;
    }

    /**
     * Checks connectivity first and shows only a toast when offline; Yes starts syncFiles for the
     * given files, No just closes the dialog.
     */
    private void askForSyncConfirmation(final List<MedicalRecordFile> selectedFiles) {
        Context context = getContext();
        if (!Utils.isOnline(context)) {
            Toast.makeText(context, R.string.info_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.confirm_sync_files_title)
                .setMessage(R.string.confirm_sync_files_message)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        syncFiles(selectedFiles);
                    }
                })
                .show();
    }

    /**
     * Deletes on the server first, then removes locally only what the server did not refuse. For
     * example, with picks A (server id 5), B (id 7) and C (never uploaded) and a reply listing 7
     * as not deleted, A and C are removed here, B stays and the cannot-delete dialog appears. If
     * the request fails, nothing is removed locally and the error dialog shows. Either way the
     * last step resyncs the category counters, since exceptionally yields a normal result; that
     * request is not awaited.
     */
    private void deleteFiles(List<MedicalRecordFile> selectedFiles) {
        final ProgressDialog progress = new ProgressDialog(requireContext());
        progress.setMessage(getString(R.string.please_wait));
        progress.show();

        deleteRemoteFiles(selectedFiles)
                .thenAccept(notDeletedIds -> {
                    List<MedicalRecordFile> deletedFiles = StreamSupport.stream(selectedFiles)
                            .filter(f -> f.getServerId() == null || !notDeletedIds.contains(f.getServerId()))
                            .collect(Collectors.toList());
                    deleteLocalFiles(deletedFiles);
                    progress.dismiss();
                    if (!notDeletedIds.isEmpty()) {
                        showFilesCannotBeDeletedDialog(notDeletedIds);
                    }
                })
                .exceptionally(e -> {
                    progress.dismiss();
                    Log.e(TAG, "Error deleting files", e);
                    showDeleteFilesErrorDialog(e);
                    return null;
                })
                .thenAccept(v -> SyncronizationManager.syncCategoryFileCounts(new GenericRequest(WistimApp.connection.getToken())));
    }

    /**
     * Sends the server ids of the picked files and returns the ids the server reported as not
     * deleted. Files without a server id are left out, so a selection of only local files sends an
     * empty id list.
     */
    private CompletableFuture<List<Long>> deleteRemoteFiles(List<MedicalRecordFile> selectedFiles) {
        List<Long> idsToDelete = StreamSupport.stream(selectedFiles)
                .map(MedicalRecordFile::getServerId)
                .filter(id -> id != null)
                .collect(Collectors.toList());

        FileListService service = RetrofitClient.getClient().create(FileListService.class);
        return UCompletableFuture.onMainThread(service
                .deleteFiles(new DeleteFilesBody(idsToDelete), WistimApp.connection.getToken())
                .thenApply(deleteFilesResult -> Arrays.asList(deleteFilesResult.getNotDeletedIds())));
    }

    /**
     * Removes each file from the store, the disk and the on-screen list. Entries already deleted
     * on the client are skipped entirely, so they stay in files.
     */
    private void deleteLocalFiles(List<MedicalRecordFile> selectedFiles) {
        Date now = new Date();
        MedicalRecordFileDS filesDS = MedicalRecordFileDS.getInstance();

        for (MedicalRecordFile file : selectedFiles) {

            if (file.isDeletedOnClient()) {
                continue;
            }

            // If file is synced on the server we will only mark it as deleted on client but remove the file from device
            if (file.isSynced() && !file.isDeletedOnServer()) {
                file.setDeletedOnClientOn(now);
                filesDS.update(file);
            } else {
                // A file never synced, or already gone on the server, has nothing left to
                // reconcile, so its record is removed outright.
                filesDS.delete(file);
            }

            // The file on disk is deleted in both branches; a missing file is simply passed over.
            String path = Paths.getLocalPath(requireContext(), file.getPath());
            File physicalFile = new File(path);
            if (physicalFile.exists()) {
                physicalFile.delete();
            }

            // The index is looked up on every pass because each removal shifts the positions of
            // later rows; the adapter shares files, so notifyItemRemoved at that index matches its
            // data.
            int index = files.indexOf(file);
            files.remove(index);
            filesAdapter.notifyItemRemoved(index);
        }

        // Shows the empty-state text once the last file is gone.
        int remainingFilesCount = files.size();
        textNoFiles.setVisibility(remainingFilesCount > 0 ? View.GONE : View.VISIBLE);
    }

    private void showFilesCannotBeDeletedDialog(List<Long> notDeletedserverIds) {
        new AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setTitle(R.string.cannot_delete_files_title)
                .setMessage(R.string.cannot_delete_files_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void showDeleteFilesErrorDialog(Throwable e) {
        new AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setTitle(R.string.error)
                .setMessage(R.string.error_deleting_files_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Uploads one file through the same path as a multi-file sync.
     */
    private CompletableFuture<Void> syncFile(MedicalRecordFile file) {
        List<MedicalRecordFile> files = new ArrayList<>(1);
        files.add(file);
        return syncFiles(files);
    }

    /**
     * Uploads each file in its own request, waits for all, then applies the collected upload
     * results to the local store and reloads the grid. An empty list returns an already completed
     * future without showing the progress dialog.
     */
    private CompletableFuture<Void> syncFiles(final List<MedicalRecordFile> selectedFiles) {
        MedicalRecordFile[] files = new MedicalRecordFile[selectedFiles.size()];
        selectedFiles.toArray(files);

        if (selectedFiles.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.synchronization_in_progress));
        progress.setCancelable(false);
        progress.show();

        List<UploadFileResponse.UploadResult> results = new ArrayList<>();
        UploadMedicalRecordService service = RetrofitClient.getClient().create(UploadMedicalRecordService.class);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        UploadMedicalRecordHelper multipartRequestHelper = null;
        // One UploadMedicalRecordHelper is created for the first file and updated for each later
        // one; its part map and file are read right after each update, so every request is built
        // from its own file.
        for (MedicalRecordFile file : selectedFiles) {
            if (multipartRequestHelper == null) {
                multipartRequestHelper = new UploadMedicalRecordHelper(getContext(), WistimApp.connection.getToken(), file);
            } else {
                multipartRequestHelper.update(getContext(), WistimApp.connection.getToken(), file);
            }

            CompletableFuture<Void> future = service
                    .uploadMedicalRecord(multipartRequestHelper.getPartMap(), multipartRequestHelper.getFile())
                    .thenCompose(response -> {
                        // A response that reports errors becomes a failed future holding the
                        // server's message, which showSyncFileErrorDialog later inspects. A
                        // success records the upload result tagged with the local record id so
                        // synchronizeAfterUpload can match it.
                        if (response.hasErrors()) {
                            return CompletableFuture.<Void>failedFuture(new Throwable(response.getErrorMessage()));
                        } else {
                            UploadFileResponse.UploadResult result = response.getUploadResult();
                            if (result != null) {
                                result.setLocalId(file.getId());
                            }
                            results.add(result);
                            return CompletableFuture.<Void>completedFuture(null);
                        }
                    });

            futures.add(future);
        }

        // allOf fails if any upload fails; then synchronizeAfterUpload and the reload are skipped,
        // whenComplete still dismisses the progress dialog, and the returned future fails, which
        // saveFile uses to remove the new record again. The store update runs on
        // AsyncTask.SERIAL_EXECUTOR, and view work is posted through handler.
        return CompletableFuture
                .allOf(futures.toArray(new CompletableFuture[0]))
                .thenCompose(v -> CompletableFuture.runAsync(() -> {
                    MedicalRecordFileDS.getInstance().synchronizeAfterUpload(results);
                }, AsyncTask.SERIAL_EXECUTOR))
                .thenAccept(v -> handler.post(this::loadFiles))
                .whenComplete((v, e) -> handler.post(progress::dismiss));

    }

    /**
     * Picks the message by searching the error text; contains is used so the phrase is still found
     * when the message has a prefix, such as when the failure arrives wrapped in another
     * exception. Any other text gives the generic upload error.
     */
    private void showSyncFileErrorDialog(Throwable e) {
        int messageResourceId;
        if (e.getMessage() != null && e.getMessage().contains("API ERR: no doctor-patient connection found")) {
            messageResourceId = R.string.no_doctor_selected;
        } else {
            messageResourceId = R.string.error_uploading_file_message;
        }

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.error)
                .setMessage(messageResourceId)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Row views for the grid; as an inner class it can use the fragment's context for the font.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgThumbnail;
        public ImageView imgSynced;
        public ImageView imgSelected;
        public TextView txtName;
        public TextView txtDate;

        /**
         * The thumbnail task currently bound to this row, kept so onViewRecycled can cancel it.
         */
        public AsyncTask<Void, Void, Bitmap> thumbnailLoader;

        public ViewHolder(View view) {
            super(view);

            imgThumbnail = view.findViewById(R.id.img_thumbnail);

            imgSynced = view.findViewById(R.id.img_synced);

            imgSelected = view.findViewById(R.id.img_selected);

            txtName = view.findViewById(R.id.txt_file_name);
            txtName.setTypeface(Utils.getFontOpenSans(getContext()));

            txtDate = view.findViewById(R.id.txt_file_date);
            txtDate.setTypeface(Utils.getFontOpenSans(getContext()));
        }
    }

    /**
     * Adapter over the fragment's files list with a selection mode. selectedIndices holds
     * positions in items, not files, so items must not change between beginSelectMode and
     * endSelectMode for the picks to map back to the right files.
     */
    class FilesAdapter extends RecyclerView.Adapter<ViewHolder> {

        private boolean inSelectMode;
        private int action;

        Context context;

        List<MedicalRecordFile> items;
        List<Integer> selectedIndices;

        /**
         * Formats exam dates as two-digit day, two-digit month and four-digit year joined by
         * dashes, in the app locale.
         */
        final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", WistimApp.locale);

        public FilesAdapter(Context context) {
            super();

            inSelectMode = false;
            action = ACTION_NONE;

            this.context = context;
            items = new ArrayList<MedicalRecordFile>();
            selectedIndices = new ArrayList<Integer>();
        }

        /**
         * Keeps the given list itself rather than a copy, which is what lets the fragment edit
         * files and notify single items.
         */
        public void setItems(List<MedicalRecordFile> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Starts a fresh, empty selection for the given action and redraws every row so the
         * checkboxes appear.
         */
        public void beginSelectMode(int action) {
            inSelectMode = true;
            this.action = action;
            selectedIndices = new ArrayList<>();
            notifyItemRangeChanged(0, items.size());
        }

        /**
         * Leaves select mode and maps the picked positions to files in the order they were tapped,
         * not list order: taps on rows 3 then 0 give items 3 and 0 in that order. selectedIndices
         * is left as is until the next beginSelectMode.
         */
        public List<MedicalRecordFile> endSelectMode() {
            inSelectMode = false;
            action = ACTION_NONE;
            notifyItemRangeChanged(0, items.size());

            List<MedicalRecordFile> selected = new ArrayList<MedicalRecordFile>(selectedIndices.size());
            for (int index : selectedIndices) {
                selected.add(items.get(index));
            }
            return selected;
        }

        public boolean isInSelectMode() {
            return inSelectMode;
        }

        /**
         * indexOf boxes index and searches by value, while remove gets an int and so removes by
         * position in selectedIndices. For picks [2, 5], toggling 5 finds position 1 and removes
         * it, leaving [2]; toggling 4 instead appends it.
         */
        public void toggleSelectItem(int index) {
            int selIndex = selectedIndices.indexOf(index);
            if (selIndex >= 0) {
                selectedIndices.remove(selIndex);
            } else {
                selectedIndices.add(index);
            }
            notifyItemChanged(index);
        }

        @Override
        public ClasseurCategoryFragment.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.file, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public long getItemId(int i) {
            return items.get(i).getId();
        }

        @Override
        public void onBindViewHolder(ClasseurCategoryFragment.ViewHolder viewHolder, int i) {
            final ClasseurCategoryFragment.ViewHolder holder = viewHolder;
            MedicalRecordFile file = items.get(i);

            String filePath = Paths.getLocalPath(context, file.getPath());

            // A new loader starts on every bind and asks for a 100 by 100 thumbnail of the local
            // file; its result is set on the holder captured here.
            holder.thumbnailLoader = new ThumbnailLoaderTask(context, filePath, 100, 100) {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    holder.imgThumbnail.setImageBitmap(bitmap);
                }
            };
            holder.thumbnailLoader.execute();

            // Same rule as the click handler: during a sync already synced files show no checkbox,
            // and in the other modes every row can be picked.
            boolean canSelectItem = !(action == ACTION_SYNC && file.isSynced());

            holder.imgSynced.setVisibility(file.isSynced() ? View.VISIBLE : View.INVISIBLE);

            holder.imgSelected.setVisibility((inSelectMode && canSelectItem) ? View.VISIBLE : View.INVISIBLE);
            // contains compares positions, so a row shows as checked when its current position was
            // picked.
            boolean checked = selectedIndices.contains(i);
            holder.imgSelected.setImageResource(checked ? R.drawable.cb_checked : R.drawable.cb_unchecked);

            holder.txtName.setText(file.getLabel());
            String date = (file.getExamDate() != null) ? formatter.format(file.getExamDate()) : "";
            holder.txtDate.setText(date);
        }

        /**
         * Cancels any thumbnail still loading so a late result is not drawn into a row now bound
         * to another file, then resets the placeholder icon. A cancelled AsyncTask does not run
         * onPostExecute.
         */
        @Override
        public void onViewRecycled(ClasseurCategoryFragment.ViewHolder holder) {

            if (holder.thumbnailLoader != null) {
                holder.thumbnailLoader.cancel(true);
                holder.thumbnailLoader = null;
            }

            holder.imgThumbnail.setImageResource(R.drawable.ic_file_other);

            super.onViewRecycled(holder);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Sets the command button's label for currentAction and shows the panel only outside
     * ACTION_NONE; ACTION_SYNC uses the share label.
     */
    private void updateCommandsPanel() {

        switch (currentAction) {
            case ACTION_SYNC: {
                button.setText(R.string.share);
                break;
            }

            case ACTION_DELETE: {
                button.setText(R.string.delete);
                break;
            }

            case ACTION_NONE:
            default: {
                button.setText(R.string.empty_string);
                break;
            }
        }

        commandsLayout.setVisibility(currentAction == ACTION_NONE ? View.GONE : View.VISIBLE);

    }

    /**
     * Inflated anew each time the menu is rebuilt, which the off-and-on setHasOptionsMenu calls
     * trigger.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        if (currentAction == ACTION_NONE) {
            inflater.inflate(R.menu.menu_classeur, menu);
        } else {
            inflater.inflate(R.menu.menu_cancel, menu);
        }

    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Cancelling the source dialog does nothing, so pendingOperation stays false and the
            // next resume refreshes from the server as usual.
            case R.id.action_add_file:
                promptForFileSource(new FileSourcePromtCallback() {
                    @Override
                    public void onFileSourceSelected(int fileSource) {
                        switch (fileSource) {
                            case FILE_SOURCE_DEVICE:
                                pendingOperation = true;
                                selectFileFromDevice();
                                break;

                            case FILE_SOURCE_CAMERA:
                                pendingOperation = true;
                                takePhotoWithCamera();
                                break;
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                return true;

            case R.id.action_delete:
                // With no files there is nothing to delete, so select mode is not entered and a
                // toast is shown instead.
                if (files.size() == 0) {
                    Toast.makeText(getContext(), R.string.not_subscribed, Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Switches to delete mode: the menu is rebuilt into the cancel menu, the command
                // panel appears and checkboxes are shown.
                currentAction = ACTION_DELETE;
                setHasOptionsMenu(false);
                setHasOptionsMenu(true);
                updateCommandsPanel();
                filesAdapter.beginSelectMode(currentAction);
                return true;

            // Leaves select mode and discards the picks returned by endSelectMode.
            case R.id.action_cancel:
                currentAction = ACTION_NONE;
                setHasOptionsMenu(false);
                setHasOptionsMenu(true);
                updateCommandsPanel();
                filesAdapter.endSelectMode();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * These equal the positions in the source dialog: device memory is always item 0 and the
     * camera entry is item 1 when present, so the clicked index is used directly.
     */
    private static final int FILE_SOURCE_DEVICE = 0;
    private static final int FILE_SOURCE_CAMERA = 1;

    private void promptForFileSource(FileSourcePromtCallback callback) {
        Context context = requireContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_file);

        ArrayList<String> options = new ArrayList<>(2);
        Resources resources = context.getResources();
        options.add(resources.getString(R.string.select_from_device_memory));
        // The camera entry appears only when the device has some camera, so without one the dialog
        // offers just the device option.
        boolean hasCameraFeature = requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        if (hasCameraFeature) {
            options.add(resources.getString(R.string.scan));
        }

        String[] input = new String[options.size()];
        options.toArray(input);

        builder.setItems(input, (dialog, which) -> {
            dialog.dismiss();
            callback.onFileSourceSelected(which);
        });

        builder.setNeutralButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            callback.onCancel();
        });

        // Back or an outside tap also reports onCancel, the same as the Cancel button.
        builder.setOnCancelListener(dialog -> callback.onCancel());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The launchers are registered as field initializers, so registration happens while the
     * fragment is being created, before it starts, as the Activity Result API requires. A granted
     * permission re-runs takePhotoWithCamera, which now passes its permission check.
     */
    ActivityResultLauncher<String> requestCameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    takePhotoWithCamera();
                } else {
                    Toast.makeText(getContext(), R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                }
            });
    /**
     * TakePicture writes the image into the URI given at launch and reports only success; on
     * success the photo is read back through photoUri.
     */
    ActivityResultLauncher<Uri> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), result -> {
                if (!result) {
                    return;
                }

                saveFile(photoUri);
            });
    /**
     * The picker returns null when the user backs out without choosing.
     */
    ActivityResultLauncher<String[]> openDocumentLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), result -> {
                if (result == null) {
                    return;
                }
                saveFile(result);
            });

    private void selectFileFromDevice() {
        openDocumentLauncher.launch(ACCEPTED_MIME_TYPES);
    }

    /**
     * Needs the camera permission: when granted it creates an internal photo file and launches the
     * camera with a FileProvider URI to it; otherwise it shows the rationale dialog or requests
     * the permission, and the grant callback calls this method again.
     */
    private void takePhotoWithCamera() {

        Context context = requireContext();
        int cameraPermissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (cameraPermissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Reset first so a file from an earlier attempt is not reused if creation fails.
            photoFile = null;
            try {
                photoFile = Utils.createInternalPhotoFile(context);
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile == null) {
                return;
            }
            // The camera app writes through this content URI, which saveFile later reads from.
            photoUri = FileProvider.getUriForFile(context,
                    "ro.calmevan.wistim.fileprovider",
                    photoFile);
            cameraLauncher.launch(photoUri);
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showCameraPermissionRationale();
            } else {
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
        }
    }


    /**
     * Explains why the camera is needed; OK goes on to the system permission request.
     */
    private void showCameraPermissionRationale() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.camera_permission_rationale_message)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA));

        builder.create().show();
    }

    /**
     * Copies a picked document or camera photo into the profile's file folder under a random name,
     * shrinks large images, then asks for a label and exam date. Pressing OK inserts the record,
     * shows it and uploads it; an upload failure removes the record again and shows an error.
     */
    private void saveFile(Uri uri) {
        ContentResolver resolver;
        Cursor cursor = null;

        String[] filePathColumn = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME};
        List<String> imageFileExtensions = Arrays.asList("jpg", "jpeg", "png", "webp");
        final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", WistimApp.locale);

        try {
            Activity activity = requireActivity();
            resolver = activity.getContentResolver();

            // Asks the content resolver for the display name among other columns; a null cursor
            // falls back to the URI's last path segment.
            cursor = resolver.query(uri, filePathColumn, null, null, null);

            String fileName;

            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                fileName = cursor.getString(columnIndex);
            } else {
                fileName = uri.getLastPathSegment();
            }

            String extension = Utils.getFileExtension(fileName);
            String dotExtension = TextUtils.isEmpty(extension) ? "" : "." + extension;
            // Only the extension of the original name is kept: a document named report.pdf is
            // stored as a random UUID followed by .pdf, and a name without an extension gets none.
            fileName = UUID.randomUUID().toString() + dotExtension;

            Context context = requireContext();

            // The relative path puts the file under the current profile's id; Paths.getLocalPath
            // then turns it into a device path.
            String permanentFilePath = String.format(
                    "/profile/files/%1$s/%2$s",
                    WistimApp.profile.getId(),
                    fileName);

            permanentFilePath = Paths.getLocalPath(context, permanentFilePath);
            File outputFile = new File(permanentFilePath);

            InputStream inputStream = resolver.openInputStream(uri);
            Utils.copy(inputStream, outputFile);

            if (imageFileExtensions.contains(extension)) {
                // Check the resolution and resize if necessary
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the width and height, without loading the pixels.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(outputFile.getAbsolutePath(), bounds);
                int width = bounds.outWidth;
                int height = bounds.outHeight;
                // Either side above 1080 triggers a resize that keeps the aspect ratio, so 4000 by
                // 3000 and 800 by 1200 are both resized, while 1080 by 1080 is left as is.
                if (width > 1080 || height > 1080) {
                    Utils.resizeImageKeepAspect(outputFile.getAbsolutePath(), 1080, false);
                }
            }

            // The new record starts with the current date as both its label and its exam date; the
            // dialog can replace both before it is saved.
            MedicalRecordFile medicalFile = new MedicalRecordFile();
            Date now = new Date();
            medicalFile.setAddedOn(now);
            medicalFile.setProfileId(WistimApp.profile.getId());
            medicalFile.setLabel(Utils.DATE_FORMATTER.format(now));
            medicalFile.setName(fileName);
            medicalFile.setCategoryId(fileCategory.getIndex());
            medicalFile.setExamDate(now);

            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setCancelable(false);
            builder.setView(R.layout.file_properties_dialog);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    EditText fileLabel = ((AlertDialog) dialogInterface).findViewById(R.id.ed_file_name);
                    String fileLabelText = (fileLabel != null) ? fileLabel.getText().toString().trim() : "";
                    // A blank or whitespace-only label keeps the date label set above.
                    if (!TextUtils.isEmpty(fileLabelText)) {
                        medicalFile.setLabel(fileLabelText);
                    }

                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(fileLabel.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // Inserts and appends before the upload, capturing the new row's position;
                    // files is the adapter's list, so notifyItemInserted at that position shows
                    // it.
                    MedicalRecordFileDS.getInstance().insert(medicalFile);
                    files.add(medicalFile);
                    int size = files.size();
                    int index = size - 1;
                    filesAdapter.notifyItemInserted(index);
                    textNoFiles.setVisibility(size > 0 ? View.GONE : View.VISIBLE);

                    // On success the dialog is closed. On failure the record is deleted and the
                    // row at the captured index removed, which relies on no other row being added
                    // or removed meanwhile, and the upload error dialog explains why.
                    UCompletableFuture.onMainThread(syncFile(medicalFile))
                            .thenAccept(v -> {
                                dialogInterface.dismiss();
                            })
                            .exceptionally(e -> {
                                MedicalRecordFileDS.getInstance().delete(medicalFile);
                                files.remove(index);
                                filesAdapter.notifyItemRemoved(index);
                                textNoFiles.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
                                showSyncFileErrorDialog(e);
                                return null;
                            });
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    dialogInterface.dismiss();
                }
            });

            // The view set by layout id exists only after show has created the dialog, so the date
            // field is looked up afterwards.
            AlertDialog dialog = builder.create();
            dialog.show();

            TextView fileExamDate = dialog.findViewById(R.id.field_file_date);
            Objects.requireNonNull(fileExamDate).setText(formatter.format(medicalFile.getExamDate()));
            // Tapping the date opens a picker seeded with the current exam date; a picked date
            // replaces the exam date on the unsaved record and refreshes the field, so OK saves
            // the last choice.
            fileExamDate.setOnClickListener(e -> {
                final Calendar examDate = Calendar.getInstance();
                examDate.setTime(medicalFile.getExamDate());
                DatePickerDialog selectDateDialog = DatePickerDialog.newInstance(
                        (view, year, monthOfYear, dayOfMonth) -> {
                            final Calendar newDate = Calendar.getInstance();
                            // Calendar.set keeps the current clock time and, like the picker,
                            // counts months from zero.
                            newDate.set(year, monthOfYear, dayOfMonth);
                            medicalFile.setExamDate(newDate.getTime());
                            fileExamDate.setText(formatter.format(medicalFile.getExamDate()));
                        },
                        examDate.get(Calendar.YEAR),
                        examDate.get(Calendar.MONTH),
                        examDate.get(Calendar.DAY_OF_MONTH)
                );
                selectDateDialog.setOnCancelListener(dialog1 -> {
                });
                selectDateDialog.show(getParentFragmentManager(), "DatePickerDialog");
            });

        } catch (IOException e) {
            // An I/O failure is written to the local log and, when enabled, to remote logging; the
            // user gets no message and no record is created.
            LogEntry entry = new LogEntry();
            entry.type = "Exception";
            entry.data = e;
            if (RemoteConfig.remoteLoggingEnabled)
                RemoteLog.write(entry);
            LogDS.getInstance().write(entry);
        } finally {
            // The cursor is closed whether or not the copy succeeded.
            if (cursor != null)
                cursor.close();
        }
    }
}
