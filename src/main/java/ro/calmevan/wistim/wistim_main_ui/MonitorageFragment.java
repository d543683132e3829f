/*
 * Shows one selected day's monitoring data in a two-group expandable list driven by a horizontal
 * day pager, and lets the user attach a file to either group. The data is hormone and echography
 * values from the day's lab test, plus notes telling whether files exist for that day. Every page
 * change and every resume reloads the day from the local data sets. On resume, when online, it
 * also runs SyncronizationManager's rendezvous and lab-test syncs and fetches both file lists,
 * then reloads. Attaching a file runs as a chain: group header button, source dialog, document
 * picker or camera, then saveFile copies the file locally, asks for a label and exam date, inserts
 * a record and uploads it, and removes the record again if the upload fails. The chosen category
 * and camera URI live in fields, saved across recreation, because the result callbacks receive
 * only the picked URI or a success flag.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.Manifest;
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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindString;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.File;
import java.io.IOException;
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

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.SyncronizationManager;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.custom_widgets.HorizontalCalendarAdapter;
import ro.calmevan.wistim.custom_widgets.HorizontalCalendarView;
import ro.calmevan.wistim.data_model.FileCategory;
import ro.calmevan.wistim.data_model.LabTest;
import ro.calmevan.wistim.data_model.MedicalRecordFile;
import ro.calmevan.wistim.data_model.Subscription;
import ro.calmevan.wistim.data_sets.LabTestDS;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.data_sets.MedicalRecordFileDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.FileListService;
import ro.calmevan.wistim.services.UploadMedicalRecordService;
import ro.calmevan.wistim.services.requests.FileListRequest;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.requests.UploadMedicalRecordHelper;
import ro.calmevan.wistim.services.responses.FileListResponse;
import ro.calmevan.wistim.services.responses.UploadFileResponse;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.UCompletableFuture;
import ro.calmevan.wistim.utils.Utils;

public class MonitorageFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = "MonitorageFragment";

    /**
     * Bundle keys for the attach-file state that must survive recreation while the picker or
     * camera is in front; written in onSaveInstanceState and read back in restoreState.
     */
    private static final String STATE_CHOOSEN_PHOTO = "MonitorageChoosenPhoto";
    private static final String STATE_FILE_CATEGORY = "MonitorageFileCategory";
    private static final String STATE_PHOTO_URI = "MonitoragePhotoUri";

    /**
     * Values match the item index returned by the file-source dialog: the device entry is always
     * added first, so it is index 0, and the camera entry, when present, is index 1.
     */
    private static final int FILE_SOURCE_DEVICE = 0;
    private static final int FILE_SOURCE_CAMERA = 1;

    /**
     * Filled by ButterKnife.bind in onCreateView. The LabTestAdapter constructor and setLabTest
     * read these strings, so the adapter must be built after binding.
     */
    @BindString(R.string.estradiol)
    public String stringEstradiol;
    @BindString(R.string.lh)
    public String stringLh;
    @BindString(R.string.progesterone)
    public String stringProgesterone;
    @BindString(R.string.bhcg)
    public String stringBhcg;
    @BindString(R.string.follicle_left)
    public String stringFollicleLeft;
    @BindString(R.string.follicle_right)
    public String stringFollicleRight;
    @BindString(R.string.endometrial)
    public String stringEndometrial;
    @BindString(R.string.echography_reports)
    public String stringEcographyReports;
    @BindString(R.string.hormone_reports)
    public String stringHormonalReports;
    @BindString(R.string.no_hormone_reports)
    public String stringNoHormonalReports;
    @BindString(R.string.no_ecography_reports)
    public String stringNoEcographyReports;
    @BindString(R.string.ecography_comment)
    public String stringEcographyComment;
    @BindString(R.string.info_files_hormonal_dosages)
    public String stringInfoFilesHormonalDosages;
    @BindString(R.string.info_files_ecographies)
    public String stringInfoFilesEcographies;

    private HorizontalCalendarView mPager;
    private TextView mTxtMonth;
    private Calendar mSelectedDay;
    private ExpandableListView expandableListView;
    private LabTestAdapter labTestAdapter;
    private HorizontalCalendarAdapter mCalendarAdapter;
    /**
     * Category picked by the last group-header button tap; saveFile stamps it on the new record.
     */
    private FileCategory fileCategory;

    /**
     * Camera target created in takePhotoWithCamera; photoUri is its content URI and is what the
     * TakePicture callback hands to saveFile, since that callback only reports success.
     */
    private File photoFile;
    private Uri photoUri;
    private File chosenPhoto;

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * Recomputed from MedicalRecordFileDS counts for the selected day and pushed to the adapter to
     * show or hide the "files exist" notes.
     */
    private boolean hasFilesInHormonalDosages;
    private boolean hasFilesInEcographies;

    /**
     * Guards onResume against starting a second sync while one is still running; cleared only when
     * the sync chain finishes.
     */
    private boolean syncInProgress = false;

    private Unbinder unbinder;

    private BroadcastReceiver syncCompleteBroadcastReceiver;
    private IntentFilter syncCompleteIntentFilter;

    /**
     * Installs an empty arguments bundle so onCreate can read and write the "day" key without a
     * null check.
     */
    public MonitorageFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "day" argument is epoch millis. A missing or 0 value means today, and today's time
        // is written back so the same day is reused if the fragment is recreated.
        long eventsOfDay = getArguments().getLong("day", 0L);
        if (eventsOfDay > 0L) {
            mSelectedDay = Calendar.getInstance();
            mSelectedDay.setTimeInMillis(eventsOfDay);
        } else {
            mSelectedDay = Calendar.getInstance();
            getArguments().putLong("day", mSelectedDay.getTimeInMillis());
        }
        // Reloads the current day whenever a sync-complete local broadcast arrives; the receiver
        // is registered in onResume and unregistered in onPause.
        syncCompleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadLabTests();
            }
        };
        syncCompleteIntentFilter = new IntentFilter("ro.calmevan.wistim.ACTION_SYNC_COMPLETE");
    }

    /**
     * Restores only the values that were actually saved; a null bundle or missing key leaves the
     * current field value untouched.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            final Serializable fileCategory = savedInstanceState.getSerializable(STATE_FILE_CATEGORY);
            if (fileCategory != null) {
                this.fileCategory = (FileCategory) fileCategory;
            }

            final Serializable chosenPhoto = savedInstanceState.getSerializable(STATE_CHOOSEN_PHOTO);
            if (chosenPhoto != null) {
                this.chosenPhoto = (File) chosenPhoto;
            }

            final Uri photoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
            if (photoUri != null) {
                this.photoUri = photoUri;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // fileCategory is stored even when null; chosenPhoto and photoUri are stored only when
        // set.
        outState.putSerializable(STATE_FILE_CATEGORY, fileCategory);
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

        // Restoring here rather than in onCreate still runs before any result callback that uses
        // photoUri or fileCategory after recreation.
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((WistimActivity) getActivity()).setToolbarTitle(R.string.monitorage, R.drawable.ic_monitorage_transparent);
        View rootView = inflater.inflate(R.layout.monitorage_layout, container, false);
        // Binding must happen before the adapter is created because the adapter constructor reads
        // the @BindString fields.
        unbinder = ButterKnife.bind(this, rootView);
        mTxtMonth = (TextView) rootView.findViewById(R.id.txt_month);
        mTxtMonth.setTypeface(Utils.getFontOpenSans(getActivity()));

        labTestAdapter = new LabTestAdapter();
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.elv_exams_raports);
        expandableListView.setAdapter(labTestAdapter);
        expandableListView.setGroupIndicator(null);
        // Both groups start expanded; the adapter always reports exactly two groups.
        expandableListView.expandGroup(0);
        expandableListView.expandGroup(1);

        mPager = (HorizontalCalendarView) rootView.findViewById(R.id.pager);
        mCalendarAdapter = new HorizontalCalendarAdapter(getActivity());
        mPager.setAdapter(mCalendarAdapter);
        mPager.addOnPageChangeListener(this);
        // Starts the pager at item 5000; the adapter's getDay maps each position to a day in
        // onPageSelected.
        mPager.setCurrentItem(5000);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recomputes the group indicator bounds after each layout so the arrow sits at the right
        // edge. With a width of 1080 px, a margin of 32 and an icon 48 wide, the bounds are 1000
        // to 1048.
        expandableListView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int indicatorWidth = getActivity().getResources().getDrawable(R.drawable.ic_lv_arrow).getIntrinsicWidth();
                int indicatorLeft = (int) getActivity().getResources().getDimension(R.dimen.margin_normal);
                DisplayMetrics dm = getResources().getDisplayMetrics();

                expandableListView.setIndicatorBoundsRelative(dm.widthPixels - indicatorLeft - indicatorWidth, dm.widthPixels - indicatorLeft);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the same listener instance stored in onStart, so start/stop pairs do not pile up
        // listeners.
        expandableListView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so that broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager
                .getInstance(requireContext())
                .unregisterReceiver(syncCompleteBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager
                .getInstance(requireContext())
                .registerReceiver(syncCompleteBroadcastReceiver, syncCompleteIntentFilter);

        // Local data is shown at once. The sync below then refreshes it a second time once the
        // server data has been stored.
        mPager.updateCurrentItem();
        loadLabTests();

        if (Utils.isOnline(getContext()) && !syncInProgress) {
            syncInProgress = true;
            // The exceptionally step logs and swallows any sync failure, so thenRun always runs,
            // reloads the day and clears syncInProgress.
            syncData()
                    .exceptionally(ex -> {
                        Log.e(TAG, ex.getMessage(), ex);
                        return null;
                    })
                    .thenRun(() -> {
                        mPager.updateCurrentItem();
                        loadLabTests();
                        syncInProgress = false;
                    });
        }
    }

    /**
     * Starts all four server calls at once, because each future is created before being combined.
     * The result completes when the rendezvous sync, the lab-test sync and the file-list step are
     * all done. File-list failures are logged and swallowed inside the inner chain, so only
     * rendezvous or lab-test failures reach the caller's exceptionally.
     */
    private CompletableFuture<Void> syncData() {
        final FileListRequest echographyListRequest = new FileListRequest(
                WistimApp.connection.getToken(),
                FileCategory.ECHOGRAPHY.getIndex());
        final FileListRequest hormoneLevelsRequest = new FileListRequest(
                WistimApp.connection.getToken(),
                FileCategory.HORMONE_LEVELS.getIndex());
        final GenericRequest request = new GenericRequest(WistimApp.connection.getToken());
        final var syncRendezVous = SyncronizationManager.syncRendezVous(request);
        final var syncLabTests = SyncronizationManager.syncLabTests(request);
        final FileListService service = RetrofitClient.getClient().create(FileListService.class);
        final var getEchographyList = service.getFileList(echographyListRequest);
        final var getHormoneLevels = service.getFileList(hormoneLevelsRequest);

        return UCompletableFuture.onMainThread(CompletableFuture
                .allOf(syncRendezVous, syncLabTests,
                        CompletableFuture.allOf(getEchographyList, getHormoneLevels)
                                .thenCompose(unused -> {
                                    // Both futures have completed normally at this point, since
                                    // thenCompose after allOf runs only on success; getNow(null)
                                    // is therefore null only if a response itself was null.
                                    final FileListResponse echographies = getEchographyList.getNow(null);
                                    final FileListResponse hormoneLevels = getHormoneLevels.getNow(null);
                                    // The two category saves run on AsyncTask.SERIAL_EXECUTOR, one
                                    // after the other and off the caller's thread.
                                    return CompletableFuture
                                            .runAsync(() -> {
                                                if (echographies != null) {
                                                    MedicalRecordFileDS
                                                            .getInstance()
                                                            .saveCategoryFiles(FileCategory.ECHOGRAPHY.getIndex(), echographies.getFiles());
                                                }
                                                if (hormoneLevels != null) {
                                                    MedicalRecordFileDS
                                                            .getInstance()
                                                            .saveCategoryFiles(FileCategory.HORMONE_LEVELS.getIndex(), hormoneLevels.getFiles());
                                                }

                                            }, AsyncTask.SERIAL_EXECUTOR);
                                })
                                .exceptionally(ex -> {
                                    Log.e(TAG, ex.getMessage());
                                    return null;
                                })));
    }

    /**
     * Rebuilds the list for mSelectedDay. setLabTest replaces the test rows, then setShowFileInfo
     * adds or removes each group's file note based on that day's file counts in the two
     * categories.
     */
    private void loadLabTests() {
        Date date = mSelectedDay.getTime();
        LabTest labTest = LabTestDS.getInstance().findByDay(date);
        labTestAdapter.setLabTest(labTest);

        long numberOfHormoneLevelFiles = MedicalRecordFileDS.getInstance().countByDay(date, FileCategory.HORMONE_LEVELS.getIndex());
        hasFilesInHormonalDosages = numberOfHormoneLevelFiles > 0;

        long numberOffEchographyFiles = MedicalRecordFileDS.getInstance().countByDay(date, FileCategory.ECHOGRAPHY.getIndex());
        hasFilesInEcographies = numberOffEchographyFiles > 0;

        labTestAdapter.setShowFileInfo(hasFilesInHormonalDosages, hasFilesInEcographies);
    }

    /**
     * Updates the header to the month name and four-digit year in upper case. Loading waits 400
     * ms, and nothing loads if the view is already gone.
     */
    @Override
    public void onPageSelected(int position) {
        mSelectedDay = mCalendarAdapter.getDay(position);
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", WistimApp.locale);
        mTxtMonth.setText(sdf.format(mSelectedDay.getTime()).toUpperCase());
        View view = getView();
        if (view != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadLabTests();
                }
            }, 400);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Launchers are created as field initializers because the Activity Result API requires
     * registration before the fragment is created. On grant, the camera flow starts over; on
     * refusal, a toast is shown.
     */
    ActivityResultLauncher<String> requestCameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    takePhotoWithCamera();
                } else {
                    Toast.makeText(getContext(), R.string.permissions_not_granted, Toast
                            .LENGTH_SHORT)
                            .show();
                }
            });

    ActivityResultLauncher<Uri> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), isPhotoSaved -> {
                // A false result means no picture was written to photoUri, so nothing is saved.
                if (!isPhotoSaved) {
                    return;
                }

                saveFile(photoUri);
            });

    ActivityResultLauncher<String[]> openDocumentLauncher =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // A null URI means the picker was dismissed without a choice.
                if (uri == null) {
                    return;
                }

                saveFile(uri);
            });

    /**
     * Adapter over two fixed groups, 0 for hormone results and 1 for echography results. Each
     * child is either a Test row with a name and value, or an Info row holding a single line of
     * text.
     */
    private class LabTestAdapter extends BaseExpandableListAdapter {

        /**
         * A group's items are rebuilt in place by setLabTest and setShowFileInfo; getChildrenCount
         * and getChild read them directly.
         */
        private class Group {
            public int id;
            public String name;
            public List<Item> items = new ArrayList<Item>();
        }

        private class Item {
            public int id;
        }

        /**
         * Info rows with ids -1 and -2 say a group has no reports; the shared rows with ids -3 and
         * -4 say files exist for the day.
         */
        private class Info extends Item {
            public String text;
        }

        private class Test extends Item {
            public String name;
            public String value;
        }

        LabTest labTest = null;
        /**
         * The two groups and the two file-note Info objects are created once and reused, so
         * contains and remove in setShowFileInfo can find them by identity.
         */
        Group hormonesGroup = new Group();
        Group echographyGroup = new Group();

        private Info infoFilesHormonalDosages;
        private Info infoFilesEcographies;

        public LabTestAdapter() {
            hormonesGroup.name = stringHormonalReports.toUpperCase();
            echographyGroup.name = stringEcographyReports.toUpperCase();

            infoFilesHormonalDosages = new Info();
            infoFilesHormonalDosages.id = -3;
            infoFilesHormonalDosages.text = stringInfoFilesHormonalDosages;

            infoFilesEcographies = new Info();
            infoFilesEcographies.id = -4;
            infoFilesEcographies.text = stringInfoFilesEcographies;
        }


        /**
         * Rebuilds both groups from a lab test, or from null. Test ids count up from 1 across both
         * groups in the order checked. With estradiol, progesterone and a right-ovary reading
         * present, they get ids 1, 2 and 3.
         */
        public void setLabTest(LabTest labTest) {
            this.labTest = labTest;

            // Records whether each file note was showing before the clear, so the note survives
            // the rebuild and is re-added after the test or placeholder rows.
            boolean showFileDosages = hormonesGroup.items.contains(infoFilesHormonalDosages);
            boolean showFileEcographies = echographyGroup.items.contains(infoFilesEcographies);

            hormonesGroup.items.clear();
            echographyGroup.items.clear();

            if (labTest != null) {
                int count = 1;
                if (labTest.getEstradiol() != null && !TextUtils.isEmpty(labTest.getEstradiol().getValue())) {
                    String name = stringEstradiol;
                    Test item = new Test();
                    item.id = count++;
                    item.name = name;
                    item.value = labTest.getEstradiol().getValue();
                    hormonesGroup.items.add(item);
                }

                if (labTest.getLh() != null && !TextUtils.isEmpty(labTest.getLh().getValue())) {
                    String name = stringLh;
                    Test item = new Test();
                    item.id = count++;
                    item.name = name;
                    item.value = labTest.getLh().getValue();
                    hormonesGroup.items.add(item);
                }

                if (labTest.getProgesterone() != null && !TextUtils.isEmpty(labTest.getProgesterone().getValue())) {
                    String name = stringProgesterone;
                    Test item = new Test();
                    item.id = count++;
                    item.name = name;
                    item.value = labTest.getProgesterone().getValue();
                    hormonesGroup.items.add(item);
                }

                if (labTest.getBhcg() != null && !TextUtils.isEmpty(labTest.getBhcg().getValue())) {
                    String name = stringBhcg;
                    Test item = new Test();
                    item.id = count++;
                    item.name = name;
                    item.value = labTest.getBhcg().getValue();
                    hormonesGroup.items.add(item);
                }

                // Ovary rows are added when the values list is non-empty; the row text comes from
                // getValue().
                if (labTest.getRightOvary() != null && labTest.getRightOvary().getValues() != null && labTest.getRightOvary().getValues().size() > 0) {
                    String name = stringFollicleRight;
                    Test item = new Test();
                    item.id = count++;
                    item.name = name;
                    item.value = labTest.getRightOvary().getValue();
                    echographyGroup.items.add(item);
                }

                if (labTest.getLeftOvary() != null && labTest.getLeftOvary().getValues() != null && labTest.getLeftOvary().getValues().size() > 0) {
                    String name = stringFollicleLeft;
                    Test item = new Test();
                    item.id = count++;
                    item.name = name;
                    item.value = labTest.getLeftOvary().getValue();
                    echographyGroup.items.add(item);
                }

                if (labTest.getEndometrial() != null && !TextUtils.isEmpty(labTest.getEndometrial().getValue())) {
                    String name = stringEndometrial;
                    Test item = new Test();
                    item.id = count++;
                    item.name = name;
                    item.value = labTest.getEndometrial().getValue();
                    echographyGroup.items.add(item);
                }

                if (labTest.getEcography() != null && !TextUtils.isEmpty(labTest.getEcography().getComment())) {
                    String name = stringEcographyComment;
                    Test item = new Test();
                    item.id = count++;
                    item.name = name;
                    item.value = labTest.getEcography().getComment();
                    echographyGroup.items.add(item);
                }
            }

            // An empty group, either from a null lab test or from all fields being blank, gets a
            // "no reports" placeholder so it never shows zero children.
            if (hormonesGroup.items.isEmpty()) {
                Info item = new Info();
                item.id = -1;
                item.text = stringNoHormonalReports;
                hormonesGroup.items.add(item);
            }

            if (echographyGroup.items.isEmpty()) {
                Info item = new Info();
                item.id = -2;
                item.text = stringNoEcographyReports;
                echographyGroup.items.add(item);
            }

            if (showFileDosages) {
                hormonesGroup.items.add(infoFilesHormonalDosages);
            }
            if (showFileEcographies) {
                echographyGroup.items.add(infoFilesEcographies);
            }

            notifyDataSetChanged();
        }

        /**
         * Adds each file note at most once, at the end of its group, or removes it. Calling it
         * repeatedly with the same flags leaves the list unchanged.
         */
        public void setShowFileInfo(boolean showFilesHormonalDosages, boolean showFilesEcographies) {
            if (showFilesHormonalDosages) {
                if (!hormonesGroup.items.contains(infoFilesHormonalDosages)) {
                    hormonesGroup.items.add(infoFilesHormonalDosages);
                }
            } else {
                hormonesGroup.items.remove(infoFilesHormonalDosages);
            }
            if (showFilesEcographies) {
                if (!echographyGroup.items.contains(infoFilesEcographies)) {
                    echographyGroup.items.add(infoFilesEcographies);
                }
            } else {
                echographyGroup.items.remove(infoFilesEcographies);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Only positions 0 and 1 are asked for, because getGroupCount returns 2; any other
            // position would make getGroup return null.
            return getGroup(groupPosition).items.size();
        }

        @Override
        public Group getGroup(int groupPosition) {
            switch (groupPosition) {
                case 0:
                    return hormonesGroup;
                case 1:
                    return echographyGroup;
            }
            return null;
        }

        @Override
        public Item getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).items.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            Item item = getChild(groupPosition, childPosition);
            // Child ids are the Item ids: positive for test rows and negative for Info rows.
            return item != null ? item.id : 0;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new header view is inflated on every call and convertView is ignored, so each call
            // attaches a fresh click listener bound to this group's category.
            convertView = View.inflate(getActivity(), R.layout.monitorage_group_item, null);

            TextView txtHeader = (TextView) convertView.findViewById(R.id.txt_header);
            txtHeader.setTypeface(Utils.getFontOpenSansSemibold(getContext()));

            final FileCategory category;
            switch (groupPosition) {
                case 0: {
                    category = FileCategory.HORMONE_LEVELS;
                    break;
                }

                case 1: {
                    category = FileCategory.ECHOGRAPHY;
                    break;
                }

                // Never reached while getGroupCount returns 2.
                default: {
                    category = FileCategory.OTHERS;
                    break;
                }
            }

            AppCompatImageButton appCompatImageButton = convertView.findViewById(R.id.btn_camera);
            appCompatImageButton.setOnClickListener(v -> {
                // Uploads require an active subscription; without one, only an informational
                // dialog is shown and no source prompt appears.
                if (!Subscription.userHasActiveSubscription()) {
                    showSubscribeDialog();
                    return;
                }

                // Set before the prompt because saveFile, reached later through an activity
                // result, reads the category from this field.
                fileCategory = category;
                promptForFileSource(new FileSourcePromtCallback() {
                    @Override
                    public void onFileSourceSelected(int source) {
                        switch (source) {
                            // The camera case is delivered only when the device has a camera,
                            // since the dialog lists that entry only then.
                            case FILE_SOURCE_DEVICE: {
                                selectFileFromDevice();
                                break;
                            }

                            case FILE_SOURCE_CAMERA: {
                                takePhotoWithCamera();
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            });

            txtHeader.setText(getGroup(groupPosition).name);

            return convertView;
        }

        /**
         * The dialog cannot be cancelled by tapping outside; only OK dismisses it.
         */
        private void showSubscribeDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setMessage(R.string.dialog_subscribe_before_sending_results);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup
                parent) {
            Item item = getChild(groupPosition, childPosition);
            if (item instanceof Test) {
                Test test = (Test) item;
                convertView = View.inflate(getActivity(), R.layout.monitorage_child_item, null);

                TextView txt = (TextView) convertView.findViewById(R.id.txt);
                txt.setTypeface(Utils.getFontOpenSans(getContext()));
                TextView txtValue = (TextView) convertView.findViewById(R.id.txt_value);
                txtValue.setTypeface(Utils.getFontOpenSans(getContext()));
                txtValue.setText(null);

                txt.setText(test.name);
                txtValue.setText(test.value);

            } else if (item instanceof Info) {
                Info info = (Info) item;
                convertView = View.inflate(getActivity(), R.layout.monitorage_child_item_empty, null);
                TextView text = (TextView) convertView.findViewById(R.id.text);
                text.setTypeface(Utils.getFontOpenSansItalic(getContext()));
                text.setText(info.text);
            } else {
                convertView = View.inflate(getActivity(), R.layout.monitorage_child_item_empty, null);
            }

            return convertView;
        }


        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are not stable because test ids depend on which fields the current lab test has
            // filled.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Lists device storage first and the camera second, only when the device reports any camera.
     * The tapped index is passed on as the source. The Cancel button and a back-press cancel both
     * call onCancel.
     */
    private void promptForFileSource(final FileSourcePromtCallback callback) {
        final Context context = requireContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.select_file);

        final List<String> sources = new ArrayList<>(2);
        final Resources resources = context.getResources();

        sources.add(resources.getString(R.string.select_from_device_memory));

        final PackageManager packageManager = requireActivity().getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            sources.add(resources.getString(R.string.scan));
        }

        String items[] = new String[sources.size()];
        sources.toArray(items);

        builder.setItems(items, (dialog, which) -> {
            dialog.dismiss();
            callback.onFileSourceSelected(which);
        });

        builder.setNeutralButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            callback.onCancel();
        });

        builder.setOnCancelListener(dialog -> {
            callback.onCancel();
        });

        final AlertDialog selectionDialog = builder.create();
        selectionDialog.show();
    }

    private void selectFileFromDevice() {
        // The picker uses the MIME types accepted by ClasseurCategoryFragment; the chosen URI
        // reaches saveFile through openDocumentLauncher.
        openDocumentLauncher.launch(ClasseurCategoryFragment.ACCEPTED_MIME_TYPES);
    }

    /**
     * With camera permission, it creates a private file, exposes it through the app's FileProvider
     * authority and launches the camera with that URI. A failed file creation returns silently.
     * Without permission, it shows the rationale dialog if the system asks for one, or requests
     * the permission directly.
     */
    private void takePhotoWithCamera() {
        final Context context = requireContext();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            File photoFile = null;
            try {
                photoFile = Utils.createInternalPhotoFile(context);
            } catch (IOException ex) {
            }

            // The file and URI are kept in fields because the TakePicture callback gets only a
            // boolean; onSaveInstanceState keeps photoUri across recreation while the camera is
            // open.
            this.photoFile = photoFile;
            if (photoFile == null) {
                return;
            }

            this.photoUri = FileProvider.getUriForFile(context, "ro.calmevan.wistim.fileprovider", photoFile);
            cameraLauncher.launch(photoUri);
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showCameraPermissionRationale();
        } else {
            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * Only the OK button re-requests the permission; this dialog has no cancel action of its own.
     */
    private void showCameraPermissionRationale() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.camera_permission_rationale_message)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                });

        final android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Copies the picked or captured content into the profile's local files folder under a random
     * UUID name that keeps the original extension. Images larger than 1080 px on either side are
     * resized. A dialog then collects a label and exam date before the record is stored and
     * uploaded. An IOException anywhere in this is logged, and no dialog appears.
     */
    private void saveFile(Uri fileUri) {
        final String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME};
        final List<String> imageFileExtensions = Arrays.asList("jpg", "jpeg", "png", "webp");
        final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", WistimApp.locale);

        Cursor cursor = null;
        try {
            final ContentResolver resolver = requireActivity().getContentResolver();

            cursor = resolver.query(fileUri, projection, null, null, null);
            String fileName;
            // The display name comes from the resolver when a cursor is returned; otherwise the
            // URI's last path segment stands in as the file name, only to obtain an extension.
            if (cursor != null) {
                final int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                fileName = cursor.getString(column_index);
            } else {
                fileName = fileUri.getLastPathSegment();
            }

            String fileExtension = Utils.getFileExtension(fileName);

            // For an original named "scan.pdf", this gives "<uuid>.pdf"; a name without an
            // extension gives just the UUID.
            String fileName1 = String.format("%1$s%2$s", UUID.randomUUID().toString(), TextUtils.isEmpty(fileExtension) ? "" : "." + fileExtension);

            String path = String.format("/profile/files/%1$s/%2$s", WistimApp.profile.getId(), fileName1);

            String localPath = Paths.getLocalPath(getContext(), path);
            File file = new File(localPath);

            Utils.copy(resolver.openInputStream(fileUri), file);

            boolean isImageFile = imageFileExtensions.contains(fileExtension);
            if (isImageFile) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the dimensions and decodes no pixels. A 4000x3000
                // photo exceeds 1080 and is passed to resizeImageKeepAspect with a 1080 bound.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);

                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;

                if (photoW > 1080 || photoH > 1080) {
                    Utils.resizeImageKeepAspect(file.getAbsolutePath(), 1080, false);
                }
            }

            final MedicalRecordFile medicalRecordFile = new MedicalRecordFile();
            final Date now = new Date();
            medicalRecordFile.setAddedOn(now);
            medicalRecordFile.setProfileId(WistimApp.profile.getId());
            // The label defaults to the current date; a non-empty name typed in the dialog
            // replaces it when OK is pressed.
            medicalRecordFile.setLabel(Utils.DATE_FORMATTER.format(now));
            medicalRecordFile.setName(fileName1);
            medicalRecordFile.setCategoryId(fileCategory.getIndex());

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setView(R.layout.file_properties_dialog);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The day is read when OK is pressed, so the file-note counts refresh for
                    // whatever day is selected at that moment.
                    Date time = mSelectedDay.getTime();

                    final EditText editText = (EditText) ((AlertDialog) dialog).findViewById(R.id.ed_file_name);
                    String newLabel = (editText != null ? editText.getText().toString().trim() : "");
                    if (!TextUtils.isEmpty(newLabel)) {
                        medicalRecordFile.setLabel(newLabel);
                    }

                    final InputMethodManager inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // The record is inserted locally before the upload so the file note appears at
                    // once; if the upload fails, the record is deleted, the counts are redone and
                    // an error dialog is shown.
                    MedicalRecordFileDS.getInstance().insert(medicalRecordFile);
                    hasFilesInHormonalDosages = MedicalRecordFileDS.getInstance().countByDay(time, FileCategory.HORMONE_LEVELS.getIndex()) > 0;
                    hasFilesInEcographies = MedicalRecordFileDS.getInstance().countByDay(time, FileCategory.ECHOGRAPHY.getIndex()) > 0;

                    labTestAdapter.setShowFileInfo(hasFilesInHormonalDosages, hasFilesInEcographies);

                    UCompletableFuture.onMainThread(uploadFile(medicalRecordFile))
                            .thenAccept(unused -> dialog.dismiss())
                            .exceptionally(ex -> {
                                MedicalRecordFileDS.getInstance().delete(medicalRecordFile);
                                hasFilesInHormonalDosages = MedicalRecordFileDS.getInstance().countByDay(time, FileCategory.HORMONE_LEVELS.getIndex()) > 0;
                                hasFilesInEcographies = MedicalRecordFileDS.getInstance().countByDay(time, FileCategory.ECHOGRAPHY.getIndex()) > 0;
                                labTestAdapter.setShowFileInfo(hasFilesInHormonalDosages, hasFilesInEcographies);
                                showSyncFileErrorDialog(ex);
                                return null;
                            });
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    dialog.dismiss();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // The date field exists only after show() inflates the dialog's layout, so the lookup
            // happens after show.
            TextView txtFileDate = alertDialog.findViewById(R.id.field_file_date);
            Objects.requireNonNull(txtFileDate).setText(formatter.format(medicalRecordFile.getExamDate()));
            txtFileDate.setOnClickListener(v -> {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(medicalRecordFile.getExamDate());
                // The picker opens on the record's current exam date. The chosen year, zero-based
                // month and day are set on a Calendar for now, so the time of day is kept.
                DatePickerDialog onTimeDialog = DatePickerDialog.newInstance((datePickerDialog, year, monthOfYear, dayOfMonth) -> {
                    Calendar instance = Calendar.getInstance();
                    instance.set(year, monthOfYear, dayOfMonth);
                    medicalRecordFile.setExamDate(instance.getTime());
                    txtFileDate.setText(formatter.format(medicalRecordFile.getExamDate()));
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                onTimeDialog.setOnCancelListener(dialog -> {
                });
                onTimeDialog.show(getParentFragmentManager(), "DatePickerDialog");
            });
        } catch (IOException ex) {
            LogEntry logEntry = new LogEntry();
            logEntry.type = "Exception";
            logEntry.data = ex;
            // Every IOException goes to the local log; it goes to the remote log only when remote
            // logging is enabled.
            if (RemoteConfig.remoteLoggingEnabled) {
                RemoteLog.write(logEntry);
            }
            LogDS.getInstance().write(logEntry);

        } finally {
            // The cursor is closed on success and on failure alike.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Shows a non-cancellable progress dialog, uploads the record's fields and file, and completes
     * normally only after a successful server response has been synchronised into the local store.
     * A response with errors shows the server message and returns a failed future, so the caller
     * rolls back the local insert.
     */
    private CompletableFuture<Void> uploadFile(MedicalRecordFile medicalRecordFile) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.file_upload_in_progress));
        progressDialog.show();

        // One builder is reused for either the success or the error message; it is shown on the
        // main looper through handler.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());
        alertDialogBuilder.setCancelable(false)
                .setTitle(R.string.send_file_title);
        alertDialogBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final UploadMedicalRecordService service = RetrofitClient.getClient().create(UploadMedicalRecordService.class);
        final var helper = new UploadMedicalRecordHelper(getContext(), WistimApp.connection.getToken(), medicalRecordFile);

        return service
                .uploadMedicalRecord(helper.getPartMap(), helper.getFile())
                .thenCompose(uploadMedicalRecordResponse -> {
                    final UploadFileResponse.UploadResult uploadResult = uploadMedicalRecordResponse.getUploadResult();
                    // Attaches the local record id to the server result so synchronizeAfterUpload
                    // can link the uploaded file to the local row.
                    uploadResult.setLocalId(medicalRecordFile.getId());
                    if (!uploadMedicalRecordResponse.hasErrors()) {
                        // runAsync without an executor runs the local synchronisation on the
                        // common fork-join pool; the success dialog appears only after it
                        // completes.
                        return CompletableFuture.runAsync(() -> {
                            MedicalRecordFileDS.getInstance().synchronizeAfterUpload(uploadResult);
                        });
                    } else {
                        handler.post(() -> {
                            progressDialog.dismiss();
                            alertDialogBuilder.setMessage(uploadMedicalRecordResponse.getErrorMessage());
                            alertDialogBuilder.show();
                        });
                    }

                    return CompletableFuture.failedFuture(new Throwable(uploadMedicalRecordResponse.getErrorMessage()));
                })
                .thenAccept(unused -> {
                    handler.post(() -> {
                        progressDialog.dismiss();
                        alertDialogBuilder.setMessage(R.string.file_sent);
                        alertDialogBuilder.show();
                    });
                })
                .whenComplete((unused, ex) -> {
                    // On any failure, whether the network call, an error response or the local
                    // synchronisation, the progress dialog is still dismissed on the main looper.
                    if (ex != null) {
                        handler.post(progressDialog::dismiss);
                    }
                });
    }

    private void showSyncFileErrorDialog(Throwable ex) {
        int messageId;
        // The check uses contains, not equality, so the known server text may appear anywhere in
        // the message; every other failure gets the generic upload error.
        if (ex.getMessage() != null && ex.getMessage().contains("API ERR: no doctor-patient connection found")) {
            messageId = R.string.no_doctor_selected;
        } else {
            messageId = R.string.error_uploading_file_message;
        }

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.error)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Created when the fragment is constructed and bound to that thread's looper; upload callbacks
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();

}
