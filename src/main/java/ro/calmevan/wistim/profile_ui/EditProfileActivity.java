/*
 * Runs a five-page wizard for editing the profile found by the connection's email, with one
 * fragment per section and all of them sharing a single Profile object. A forward move in the
 * pager validates the page being left and copies its fields into that shared profile, while a
 * backward move needs no check. Finishing the last page, or leaving the screen, sends the main
 * data, the vital data and any newly picked photos to the server in parallel. It then stores the
 * profile on the phone and in the app-wide fields. While in the foreground, it also listens for
 * push messages and can run a full sync.
 */
package ro.calmevan.wistim.profile_ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import java9.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.SyncronizationManager;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_sets.ConnectionDS;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.interfaces.ActionCallback;
import ro.calmevan.wistim.interfaces.SimpleCallback;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.UpdateProfileService;
import ro.calmevan.wistim.services.UpdateVitalDataService;
import ro.calmevan.wistim.services.UploadProfilePhotosService;
import ro.calmevan.wistim.services.requests.UpdateProfileRequest;
import ro.calmevan.wistim.services.requests.UpdateVitalDataRequest;
import ro.calmevan.wistim.services.requests.UploadProfilePhotosHelper;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.ProfilePhotos;
import ro.calmevan.wistim.utils.Utils;

/**
 * Acts as the navigation listener for every page and as the pager's page-change listener, so both
 * swipes and forward requests from a page end up in onPageSelected.
 */
public class EditProfileActivity extends BaseActivity implements NavigationListener, ViewPager.OnPageChangeListener {

    /**
     * Intent extra giving the page to open on; it is read only on a fresh start and defaults to 0.
     */
    public static final String EXTRA_PAGE_INDEX = "pageIndex";

    private static final String TAG = "EditProfileActivity";
    /**
     * Bundle keys under which the edited profile and the accepted page index survive recreation.
     */
    private static final String STATE_PROFILE = "EditProfileProfile";
    private static final String STATE_CURRENT_STEP = "EditProfileCurrentStep";

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private List<ProfileBaseFragment> mFragments;
    private ProfilePagerCircleView paginator;

    /**
     * The receiver and filter live as long as the activity, but the receiver is registered only
     * between onResume and onPause.
     */
    BroadcastReceiver pushMessageReceiver;
    IntentFilter pushMessageIntentFilter;

    ImageButton btnBack;

    /**
     * Progress dialog of the save in flight; both the last-page path and the leave path use it, so
     * their callbacks can dismiss it.
     */
    private AlertDialog profileUpdateProgress;
    private Profile mProfile;
    /**
     * steps is the page count set by initialiseFragments; currentStep is the last accepted page,
     * whose fields are copied when the user moves forward.
     */
    int steps = 0;
    int currentStep = 0;

    boolean mainDataUpdatedOk = false;
    boolean vitalDataUpdatedOk = false;

    /**
     * Created on the main thread along with the activity, so posting to it moves network and sync
     * callbacks back onto the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_create_base_fragment_layout);

        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> {
            saveAndFinish();
        });

        // Starts from the stored profile that matches the connection email; every page edits this
        // same object.
        mProfile = ProfileDS.getInstance().findByEmail(WistimApp.connection.getEmail());
        // A recreated screen keeps the edits made so far and the page reached, which the pager
        // restores.
        if (savedInstanceState != null) {
            mProfile = savedInstanceState.getParcelable(STATE_PROFILE);
        }

        // Shows each local push message in an alert that cannot be cancelled, and once it is
        // dismissed runs a sync if the device is online.
        pushMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");

                new AlertDialog.Builder(EditProfileActivity.this)
                        .setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                if (Utils.isOnline(EditProfileActivity.this)) {
                                    sync();
                                }
                            }
                        })
                        .show();
            }
        };
        pushMessageIntentFilter = new IntentFilter("com.calmevan.pushdemo.NOTIFICATION_MESSAGE_ACTION");

        // Must run after mProfile is settled, because each page is built with it, and before the
        // adapter is set, because getCount reads mFragments.
        initialiseFragments();

        mPager = (ViewPager) findViewById(R.id.pager);
        paginator = findViewById(R.id.paginator);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        Intent intent = getIntent();
        // A fresh start takes the page from the intent; a recreation takes the saved one.
        currentStep = savedInstanceState == null ? intent.getIntExtra(EXTRA_PAGE_INDEX, 0)
                : savedInstanceState.getInt(STATE_CURRENT_STEP);
        // Relies on steps having already been set by initialiseFragments.
        paginator.setPagesCount(steps);
        paginator.setSelected(currentStep);

        mPager.setCurrentItem(currentStep);
        // Added after the initial setCurrentItem, so the jump to the starting page is not reported
        // to onPageSelected and does not trigger validation.
        mPager.addOnPageChangeListener(this);

        // deleteOnExit only removes the temp photos when the VM exits, but resetting the updated
        // flags below keeps stale temp files from being uploaded in this session. Only on a fresh
        // start: a recreated screen keeps the photo already picked.
        if (savedInstanceState == null) {
            deleteTempProfilePhotos();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shared profile as it stands, together with the last accepted page.
        outState.putParcelable(STATE_PROFILE, mProfile);
        outState.putInt(STATE_CURRENT_STEP, currentStep);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void deleteTempProfilePhotos(){
        String patientPrivateTempFile = Paths.getProfilePhotoPatientTemp(EditProfileActivity.this);
        String conjointPrivateTempFile = Paths.getProfilePhotoConjointTemp(EditProfileActivity.this);

        File patientPrivateTempPhoto = new File(patientPrivateTempFile);
        File conjointPrivateTempPhoto = new File(conjointPrivateTempFile);

        if (patientPrivateTempPhoto.exists()){
            patientPrivateTempPhoto.deleteOnExit();
        }

        if (conjointPrivateTempPhoto.exists()){
            conjointPrivateTempPhoto.deleteOnExit();
        }

        // The flags are static, so they carry over between openings of this screen unless reset
        // here; they are indexed by PATIENT (0) and PARTNER (1).
        ProfilePhotos.profilePhotoUpdated[PhotoRequestActionListener.PATIENT] = false;
        ProfilePhotos.profilePhotoUpdated[PhotoRequestActionListener.PARTNER] = false;
    }

    /**
     * Builds the pages in pager order, with each first argument equal to the page's position, so
     * steps becomes 5.
     */
    private void initialiseFragments() {
        mFragments = new ArrayList<>(6);
        mFragments.add(ProfileBaseFragment.createFragment(0, ProfileModules.PERSONAL_DATA, mProfile, true));
        mFragments.add(ProfileBaseFragment.createFragment(1, ProfileModules.LIFESTYLE, mProfile, true));
        mFragments.add(ProfileBaseFragment.createFragment(2, ProfileModules.PARTNER_PERSONAL_DATA, mProfile, true));
        mFragments.add(ProfileBaseFragment.createFragment(3, ProfileModules.PARTNER_LIFESTYLE, mProfile, true));
        mFragments.add(ProfileBaseFragment.createFragment(4, ProfileModules.COUPLE, mProfile, true));

        steps = mFragments.size();

        // The listener is set here and again in instantiateItem, because fragments restored by the
        // pager replace these instances.
        for (ProfileBaseFragment f : mFragments) {
            f.setNavigationListener(this);
        }
    }

    @Override
    public void onNavigateBack(int step) {
    }

    /**
     * Before the last page, this only advances the pager, which sends the move through
     * onPageSelected for validation. On the last page (step 4 of 5), it copies that page's fields
     * and saves to the server. On success it stores the profile locally and closes once the user
     * confirms. On failure it logs the error and keeps the screen open without storing anything
     * locally, unlike saveAndFinish.
     */
    @Override
    public void onNavigateForward(int step) {
        if (step < steps - 1) {
            mPager.setCurrentItem(step + 1);
        } else {
            //final step reached

            mFragments.get(currentStep).updateProfile(mProfile);

            // Kept in the field so the callbacks, which run later on the main thread, can dismiss
            // it.
            AlertDialog dialog = AlertUtils.getProgressDialog(this, R.string.profile_update_in_progress);
            profileUpdateProgress = dialog;
            dialog.show();

            updateProfile(new SimpleCallback() {
                              @Override
                              public void callback() {
                                  EditProfileActivity.this.saveChangesLocally();
                                  profileUpdateProgress.dismiss();
                                  AlertUtils.displayAlert(EditProfileActivity.this, R.string.profile_saved, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          EditProfileActivity.this.finish();
                                      }
                                  });
                              }
                          }, new ActionCallback<Throwable>() {
                              @Override
                              public void callback(Throwable error) {
                                  // Errors always go to the local log, and to the remote log only
                                  // when RemoteConfig enables it.
                                  LogEntry logEntry = new LogEntry();
                                  logEntry.type = "Exception";
                                  logEntry.data = error;
                                  if (RemoteConfig.remoteLoggingEnabled) {
                                      RemoteLog.write(logEntry);
                                  }
                                  LogDS.getInstance().write(logEntry);
                                  profileUpdateProgress.dismiss();
                                  AlertUtils.displayAlert(EditProfileActivity.this, R.string.error_saving_profile, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          dialog.dismiss();
                                      }
                                  });
                              }
                          }
            );
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * A backward or same-page move is accepted as is; a forward move must first pass validation of
     * the page being left. For example, with currentStep 1, selecting 2 validates page 1: if it
     * passes, page 1's fields go into mProfile and page 2 is filled from it on its first visit. If
     * it fails, the pager snaps back to 1, which calls this method again with 1 <= 1, so it only
     * resets currentStep. Only the page left is validated, so a jump of several pages skips the
     * ones in between.
     */
    @Override
    public void onPageSelected(int i) {
        paginator.setSelected(i);
        if (i <= currentStep) {
            currentStep = i;
            return;
        }

        ProfileBaseFragment prevFragment = mFragments.get(currentStep);
        ProfileBaseFragment nextFragment = mFragments.get(i);

        if (prevFragment.validateInput()) {
            currentStep = i;
            prevFragment.updateProfile(mProfile);
            // Pages are filled from the profile only on their first forward visit, so later visits
            // keep the page's own state.
            if (!nextFragment.isInitialized()) {
                nextFragment.initializeProfile(mProfile);
            }
        } else {
            mPager.setCurrentItem(currentStep, true);
        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button saves and leaves, the same as pressing back on the
                // first page.
                saveAndFinish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Steps back one page, which onPageSelected accepts without validation; on the first page it
     * saves and leaves instead.
     */
    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else {
            saveAndFinish();
        }
    }

    private boolean profileHasChanges() {
        ProfileDS.getInstance().findById(mProfile.getId());
        // no comparison with the stored profile yet; always reports changes
        return true;
    }

    /**
     * Saves the pages already accepted, plus the current page if it validates; an invalid current
     * page is left out, but the rest is still saved. When online, it uploads and closes on
     * success. On failure it stores the profile locally and closes after the alert. When offline,
     * it stores locally and closes at once.
     */
    private void saveAndFinish() {

        if (profileHasChanges()) {
            ProfileBaseFragment current = mFragments.get(mPager.getCurrentItem());
            if (current.validateInput()) current.updateProfile(mProfile);
            if (Utils.isOnline(this)) {
                AlertDialog progressDialog = AlertUtils.getProgressDialog(this, R.string.profile_update_in_progress);
                profileUpdateProgress = progressDialog;
                progressDialog.show();

                updateProfile(new SimpleCallback() {
                    @Override
                    public void callback() {
                        EditProfileActivity.this.saveChangesLocally();
                        profileUpdateProgress.dismiss();
                        EditProfileActivity.this.finish();
                    }
                }, new ActionCallback<Throwable>() {
                    @Override
                    public void callback(Throwable error) {
                        LogEntry logEntry = new LogEntry();
                        logEntry.type = "Exception";
                        logEntry.data = error;
                        if (RemoteConfig.remoteLoggingEnabled) {
                            RemoteLog.write(logEntry);
                        }
                        LogDS.getInstance().write(logEntry);
                        // The screen closes, so the edits are kept on the phone, as offline.
                        EditProfileActivity.this.saveChangesLocally();
                        profileUpdateProgress.dismiss();
                        AlertUtils.displayAlert(EditProfileActivity.this, R.string.error_saving_profile, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                EditProfileActivity.this.finish();
                            }
                        });
                    }
                });

            } else {
                saveChangesLocally();
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Starts three server calls at once, all with the connection token: main profile data, vital
     * data, and a photo upload chosen by the static flags. Both flags set select the combined
     * upload, one flag selects its single upload, and neither gives an already completed future.
     * allOf completes when all three finish and fails if any one fails. Either outcome is posted
     * to the handler, so the callbacks run on the main thread.
     */
    public void updateProfile(SimpleCallback onSucces, ActionCallback<Throwable> onError) {

        String token = WistimApp.connection.getToken();

        CompletableFuture<?> mainRequest = RetrofitClient.getClient().create(UpdateProfileService.class)
                .updateProfile(new UpdateProfileRequest(token, mProfile));

        CompletableFuture<?> vitalDataRequest = RetrofitClient.getClient().create(UpdateVitalDataService.class)
                .updateVitalData(new UpdateVitalDataRequest(token, mProfile));

        UploadProfilePhotosService uploadService = RetrofitClient.getClient().create(UploadProfilePhotosService.class);
        UploadProfilePhotosHelper photosHelper = new UploadProfilePhotosHelper(
                Paths.getProfilePhotoPatientTemp(EditProfileActivity.this),
                Paths.getProfilePhotoConjointTemp(EditProfileActivity.this));

        CompletableFuture<Void> uploadPhotosRequest;

        if (ProfilePhotos.profilePhotoUpdated[PhotoRequestActionListener.PATIENT] &&
                ProfilePhotos.profilePhotoUpdated[PhotoRequestActionListener.PARTNER]) {
            uploadPhotosRequest = uploadService.uploadPatientAndConjointPhotos(token, photosHelper.getPatientPhoto(), photosHelper.getConjointPhoto());
        } else if (ProfilePhotos.profilePhotoUpdated[PhotoRequestActionListener.PATIENT])
            uploadPhotosRequest = uploadService.uploadPatientPhoto(token, photosHelper.getPatientPhoto());
        else if (ProfilePhotos.profilePhotoUpdated[PhotoRequestActionListener.PARTNER])
            uploadPhotosRequest = uploadService.uploadConjointPhoto(token, photosHelper.getConjointPhoto());
        else
            uploadPhotosRequest = CompletableFuture.completedFuture(null);


        // Once the upload succeeds, each updated temporary photo is copied over the user's
        // permanent photo file for that person. A failed copy is logged and does not stop the
        // other copy.
        uploadPhotosRequest.thenCompose(v -> {

            if (ProfilePhotos.profilePhotoUpdated[PhotoRequestActionListener.PATIENT]) {
                File existentPhoto = new File(Paths.getProfilePhotoPatientTemp(this));
                File photoToUpdate = new File(Paths.getProfilePhotoPatient(this, WistimApp.connection.getId()));
                try {
                    Utils.copy(existentPhoto, photoToUpdate);
                } catch (IOException e) {
                    LogEntry logEntry = new LogEntry();
                    logEntry.type = "Exception";
                    logEntry.data = e;
                    if (RemoteConfig.remoteLoggingEnabled) {
                        RemoteLog.write(logEntry);
                    }
                    LogDS.getInstance().write(logEntry);
                }
            }

            if (ProfilePhotos.profilePhotoUpdated[PhotoRequestActionListener.PARTNER]) {
                File existentPhoto = new File(Paths.getProfilePhotoConjointTemp(this));
                File photoToUpdate = new File(Paths.getProfilePhotoConjoint(this, WistimApp.connection.getId()));
                try {
                    Utils.copy(existentPhoto, photoToUpdate);
                } catch (IOException e) {
                    LogEntry logEntry = new LogEntry();
                    logEntry.type = "Exception";
                    logEntry.data = e;
                    if (RemoteConfig.remoteLoggingEnabled) {
                        RemoteLog.write(logEntry);
                    }
                    LogDS.getInstance().write(logEntry);
                }
            }

            return CompletableFuture.completedFuture(null);
        }).exceptionally(ex -> {
            // Upload or copy failures are only logged here; the callbacks learn of an upload
            // failure through allOf, which includes the upload future.
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        });

        CompletableFuture<Void> allTasks = CompletableFuture.allOf(
                mainRequest,
                vitalDataRequest,
                uploadPhotosRequest
        );

        // exceptionally receives the failure of any of the three requests, wrapped in a
        // CompletionException, and hands it to onError.
        allTasks.thenAccept(res -> {
            handler.post(onSucces::callback);
        }).exceptionally(error -> {
            handler.post(() -> onError.callback(error));
            return null;
        });
    }

    /**
     * Marks the profile as having vital data, writes it to the local store and makes it the
     * app-wide profile. If the patient's email was edited, the stored connection takes the new
     * email, so the next lookup by connection email in onCreate finds this profile.
     */
    private void saveChangesLocally() {
        mProfile.setHasVitalData(true);
        ProfileDS.getInstance().synchronizeProfile(mProfile);
        WistimApp.profile = mProfile;

        String email = WistimApp.profile.getPatient().getEmail();

        if (!email.equals(WistimApp.connection.getEmail())) {
            WistimApp.connection.setEmail(email);
            ConnectionDS.getInstance().update(WistimApp.connection);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    /**
     * Handles a push action that arrives as a new intent, syncing straight away without showing
     * the alert that the receiver shows.
     */
    private void processIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.calmevan.pushdemo.NOTIFICATION_MESSAGE_ACTION".equals(action)) {
            if (Utils.isOnline(this)) {
                sync();
            }
        }
    }

    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so push messages are handled only while the
        // screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushMessageReceiver, pushMessageIntentFilter);
    }

    /**
     * Shows a progress dialog that cannot be cancelled while a full sync runs. syncAll yields a
     * result whose getAllSyncTasks future ends the wait. On success, the sync-complete broadcast
     * goes out. On failure, it goes out only if no required task failed. The dialog is closed in
     * both cases on the main thread through the handler.
     */
    private void sync() {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage(this.getString(R.string.synchronization_in_progress));
        progress.show();
        SyncronizationManager.syncAll(this)
                .thenAccept(result -> {
                    result.getAllSyncTasks()
                            .thenAccept(r -> {
                                handler.post(() -> {
                                    progress.dismiss();
                                    broadcastAppSyncComplete();
                                });
                            })
                            .exceptionally(e -> {
                                Log.e(TAG, e.getMessage());
                                if (result.isAnyRequiredSyncTasksFailed()) {
                                    handler.post(() -> {
                                        progress.dismiss();
                                    });
                                } else {
                                    handler.post(() -> {
                                        progress.dismiss();
                                        broadcastAppSyncComplete();
                                    });
                                }
                                return null;
                            });
                });
    }

    private void broadcastAppSyncComplete() {
        Intent intent = new Intent();
        // Sent through LocalBroadcastManager, so only receivers inside this app get it.
        intent.setAction("ro.calmevan.wistim.ACTION_SYNC_COMPLETE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Serves the pages from mFragments; as a FragmentStatePagerAdapter, it can drop off-screen
     * pages and rebuild them later from saved state.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return mFragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager can return a restored fragment instead of the instance in
            // mFragments. The list is therefore updated to the instance actually shown, and the
            // listener is attached again, so validation and profile copying act on the visible
            // page.
            ProfileBaseFragment fragment = (ProfileBaseFragment) super.instantiateItem(container, position);
            fragment.setNavigationListener(EditProfileActivity.this);
            mFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
