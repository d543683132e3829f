package ro.calmevan.wistim.profile_ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import java9.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.SyncronizationManager;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.Connection;
import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_sets.ConnectionDS;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.CreateProfileService;
import ro.calmevan.wistim.services.UpdateVitalDataService;
import ro.calmevan.wistim.services.UploadProfilePhotosService;
import ro.calmevan.wistim.services.requests.CreateProfileRequest;
import ro.calmevan.wistim.services.requests.UpdateVitalDataRequest;
import ro.calmevan.wistim.services.requests.UploadProfilePhotosHelper;
import ro.calmevan.wistim.use_cases.SetSessionLanguageUseCase;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.ProfilePhotos;
import ro.calmevan.wistim.utils.ThrowableUtils;
import ro.calmevan.wistim.utils.UCompletableFuture;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * Sign-up: the profile pages in ProfileModules order, from the e-mail and password to the terms.
 * As in EditProfileActivity, paging forward is gated by validation of the page being left. The
 * last page creates the account on the server, keeps the session and the profile locally, sends
 * the lifestyle answers and the chosen photos, syncs, then opens the main screen logged in.
 */
public class CreateProfileActivity extends BaseActivity implements NavigationListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "CreateProfileActivity";
    private static final String STATE_PROFILE = "CreateProfileProfile";
    private static final String STATE_CURRENT_STEP = "CreateProfileCurrentStep";

    private ViewPager mPager;
    private List<ProfileBaseFragment> mFragments;
    private ProfilePagerCircleView paginator;

    private ProgressDialog progressDialog;
    /**
     * The new account, filled page by page through updateProfile.
     */
    private Profile mProfile;
    /**
     * Number of pages, set in initialiseFragments.
     */
    int steps = 0;
    /**
     * Furthest page index that has passed validation, used as the gate for swiping forward.
     */
    int currentStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_create_base_fragment_layout);

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        // Must exist before initialiseFragments, which hands mProfile to every page.
        mProfile = new Profile();
        // The vital data request sends weight, height and BMI as numbers, so left empty they are
        // 0, as in the vital data the server keeps for a profile.
        for (Person person : new Person[] {mProfile.getPatient(), mProfile.getConjoint()}) {
            person.setWeight(0);
            person.setHeight(0.0);
            person.setBMI(0.0);
        }

        // Only on a fresh start: a recreated screen keeps the photo already picked, the account
        // filled so far and the page reached, which the pager restores.
        if (savedInstanceState == null) {
            deleteTempProfilePhotos();
        } else {
            mProfile = savedInstanceState.getParcelable(STATE_PROFILE);
            currentStep = savedInstanceState.getInt(STATE_CURRENT_STEP);
        }

        initialiseFragments();

        mPager = findViewById(R.id.pager);
        paginator = findViewById(R.id.paginator);
        mPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));

        paginator.setPagesCount(steps);
        paginator.setSelected(currentStep);

        mPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PROFILE, mProfile);
        outState.putInt(STATE_CURRENT_STEP, currentStep);
    }

    /**
     * A photo picked in an earlier session, perhaps for another account on this device, is neither
     * shown on the new account's pages nor uploaded with it.
     */
    private void deleteTempProfilePhotos() {
        new File(Paths.getProfilePhotoPatientTemp(this)).delete();
        new File(Paths.getProfilePhotoConjointTemp(this)).delete();

        ProfilePhotos.profilePhotoUpdated[PhotoRequestActionListener.PATIENT] = false;
        ProfilePhotos.profilePhotoUpdated[PhotoRequestActionListener.PARTNER] = false;
    }

    /**
     * One page per module, at the position its index gives; false puts the personal data and
     * lifestyle pages in create mode (no doctor, the patient's e-mail taken from the first page).
     */
    private void initialiseFragments() {
        mFragments = new ArrayList<>();
        for (ProfileModules module : ProfileModules.values()) {
            mFragments.add(ProfileBaseFragment.createFragment(module.getIndex(), module, mProfile, false));
        }

        steps = mFragments.size();

        for (ProfileBaseFragment f : mFragments) {
            f.setNavigationListener(this);
        }
    }

    @Override
    public void onNavigateBack(int step) {
    }

    @Override
    public void onNavigateForward(int step) {
        // Pages before the last only advance the pager; the move forward is then validated in
        // onPageSelected.
        if (step < steps - 1) {
            mPager.setCurrentItem(step + 1);
        } else {
            // The terms page's Next is enabled only once the terms and the privacy policy are
            // accepted, so the account is created from here.
            mFragments.get(currentStep).updateProfile(mProfile);
            createAccount();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        paginator.setSelected(i);
        // Moving back needs no validation and lowers the gate to the page now shown.
        if (i <= currentStep) {
            currentStep = i;
            return;
        }

        ProfileBaseFragment prevFragment = mFragments.get(currentStep);
        ProfileBaseFragment nextFragment = mFragments.get(i);

        if (prevFragment.validateInput()) {
            currentStep = i;
            prevFragment.updateProfile(mProfile);
            if (!nextFragment.isInitialized()) {
                nextFragment.initializeProfile(mProfile);
            }
        } else {
            // Going back to currentStep fires onPageSelected again, which takes the early return
            // above.
            mPager.setCurrentItem(currentStep, true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onBackPressed() {
        // Back steps one page at a time and leaves the sign-up from the first page.
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sends the account, the password (MD5) and the consents. A refusal, such as an e-mail taken
     * meanwhile, shows the server's text and leaves the pages as they are.
     */
    private void createAccount() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        UCompletableFuture
                .onMainThread(RetrofitClient.getClient()
                        .create(CreateProfileService.class)
                        .createProfile(new CreateProfileRequest(mProfile)))
                .thenAccept(response -> onAccountCreated(Connection.newConnection(
                        mProfile.getPatient().getEmail(), mProfile.getSecret(), response.getUserToken())))
                .exceptionally(e -> {
                    Log.e(TAG, "Account creation failed", e);
                    progressDialog.dismiss();
                    String message = ThrowableUtils.extractServerMessageFromThrowable(e);
                    AlertUtils.displayAlert(this, message.isEmpty() ? getString(R.string.request_failed) : message,
                            (dialog, which) -> dialog.dismiss());
                    return null;
                });
    }

    /**
     * The new session is kept like a login's, and the profile is stored before the sync, which
     * then completes it with what the server holds.
     */
    private void onAccountCreated(Connection connection) {
        ConnectionDS.getInstance().connect(connection);
        WistimApp.connection = connection;
        ProfileDS.getInstance().createProfile(mProfile);

        new SetSessionLanguageUseCase(getApplicationContext()).call(new SetSessionLanguageUseCase.Args(connection.getToken()));

        progressDialog.setMessage(getString(R.string.synchronization_in_progress));
        sendVitalDataAndPhotos(connection.getToken())
                .exceptionally(e -> {
                    // The account exists by now, so a failed upload is only logged: the answers
                    // and the photos can be sent again from the profile screen.
                    LogEntry logEntry = new LogEntry();
                    logEntry.type = "Exception";
                    logEntry.data = e;
                    if (RemoteConfig.remoteLoggingEnabled) {
                        RemoteLog.write(logEntry);
                    }
                    LogDS.getInstance().write(logEntry);
                    return null;
                })
                .thenCompose(v -> SyncronizationManager.syncAll(this, connection.getToken(), connection.getId()))
                .thenAccept(res -> UCompletableFuture.onMainThread(res.getAllSyncTasks())
                        .thenAccept(r -> openWistim(connection))
                        .exceptionally(throwable -> {
                            // As at the login, only a failed required step keeps the main screen
                            // closed; the account exists, so the login screen is where to go on.
                            if (res.isAnyRequiredSyncTasksFailed()) {
                                res.printRequiredFailedStepsLog();
                                progressDialog.dismiss();
                                AlertUtils.displayAlert(this, R.string.synchronization_failed, (dialog, which) -> finish());
                            } else {
                                openWistim(connection);
                            }
                            return null;
                        }));
    }

    /**
     * The sign-up request carries no vital data, so the lifestyle and couple answers follow it,
     * together with the photos picked on the pages, chosen as EditProfileActivity chooses them.
     */
    private CompletableFuture<Void> sendVitalDataAndPhotos(String token) {
        CompletableFuture<?> vitalDataRequest = RetrofitClient.getClient().create(UpdateVitalDataService.class)
                .updateVitalData(new UpdateVitalDataRequest(token, mProfile));

        UploadProfilePhotosService uploadService = RetrofitClient.getClient().create(UploadProfilePhotosService.class);
        UploadProfilePhotosHelper photosHelper = new UploadProfilePhotosHelper(
                Paths.getProfilePhotoPatientTemp(this),
                Paths.getProfilePhotoConjointTemp(this));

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

        return CompletableFuture.allOf(vitalDataRequest, uploadPhotosRequest);
    }

    /**
     * Opens the main screen as SplashScreenActivity.openWistim does, with the connection under
     * "connexion"; the connection screen goes too, so Back leaves the app.
     */
    private void openWistim(Connection connection) {
        progressDialog.dismiss();
        Intent intent = new Intent(this, WistimActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelable("connexion", connection);
        WistimApp.connection = connection;
        WistimApp.profile = ProfileDS.getInstance().findByEmail(connection.getEmail());

        intent.putExtras(bundle);

        startActivity(intent);
        if (WistimApp.connectionActivity != null) {
            WistimApp.connectionActivity.finish();
        }
        finish();
    }

    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the existing instances, so the pager and mFragments share the same
            // fragment objects.
            return mFragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ProfileBaseFragment fragment = (ProfileBaseFragment) super.instantiateItem(container, position);
            fragment.setNavigationListener(CreateProfileActivity.this);
            mFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
