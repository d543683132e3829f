package ro.calmevan.wistim.wistim_main_ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.SyncronizationManager;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.AlternativeMedicament;
import ro.calmevan.wistim.data_model.Connection;
import ro.calmevan.wistim.data_model.FileCategory;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_sets.CategoryFileCountDS;
import ro.calmevan.wistim.data_sets.ChatDS;
import ro.calmevan.wistim.data_sets.MessageDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.hipay.MySubscriptionActivity;
import ro.calmevan.wistim.profile_ui.EditProfileActivity;
import ro.calmevan.wistim.profile_ui.ProfileTermsOfUseFragment;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.ValidateTreatmentService;
import ro.calmevan.wistim.services.requests.ValidateTreatmentRequest;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.ThrowableUtils;
import ro.calmevan.wistim.utils.UCompletableFuture;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.wistim_main_ui.Treatment.AlternativeTreatment.AlternativeTreatmentFragment;
import ro.calmevan.wistim.wistim_main_ui.Treatment.TreatmentDetails.TreatmentDayFragment;
import ro.calmevan.wistim.wistim_main_ui.Treatment.TreatmentFragment;

/**
 * The main screen: a toolbar with the menu of sections over the R.id.content container that hosts
 * each section's fragment. Today's treatment is the home; every other section goes on the back
 * stack, so back returns to where the patient came from.
 */
public class WistimActivity extends BaseActivity implements ToolbarActivity,
        TreatmentFragment.TreatmentFragmentListener, TreatmentDayFragment.Listener,
        ClasseurFragment.ClasseurFileCategoryClick, MessagesFragment.Listener, NotificationsFragment.Listener {

    private static final String TAG = "WistimActivity";
    /**
     * The receiver below is registered for this exact action string, so whatever broadcasts a push
     * must send the same value.
     */
    public static final String NOTIFICATION_MESSAGE_ACTION = "com.calmevan.pushdemo.NOTIFICATION_MESSAGE_ACTION";

    private TextView txtTitle;
    private Menu menu;

    /**
     * A push (NotificationActivity's broadcast) syncs everything, then tells the shown section to
     * reload through ACTION_SYNC_COMPLETE.
     */
    private final BroadcastReceiver pushMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Offline, the push is dropped: nothing is queued to sync once the device is back
            // online.
            if (Utils.isOnline(WistimActivity.this)) {
                sync();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wistim);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        txtTitle = toolbar.findViewById(R.id.txt_title);

        // Absent when the activity is started without it; WistimApp.connection then keeps whatever
        // it already holds.
        Connection connection = getIntent().getParcelableExtra("connexion");
        if (connection != null) {
            WistimApp.connection = connection;
        }
        // The profile is looked up only when none is in memory; it can stay null, and then the
        // terms and doctor checks below do nothing.
        if (WistimApp.profile == null && WistimApp.connection != null) {
            WistimApp.profile = ProfileDS.getInstance().findByEmail(WistimApp.connection.getEmail());
        }

        // The up arrow shows only while a section sits on the back stack above the home.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> getSupportActionBar()
                .setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0));

        // Only on first creation: after recreation the fragment manager restores the fragments and
        // back stack, and adding the home again would duplicate it.
        if (savedInstanceState == null) {
            // The home goes in first, so the terms fragment below lands on the back stack above
            // it.
            showHome(new Date());

            Profile profile = WistimApp.profile;
            if (profile != null && !profile.hasAcceptedMandatoryTermsAndConditions()) {
                // The terms fragment asks for a new password too, then calls showSelectDoctorIfNeeded.
                showSection(ProfileTermsOfUseFragment.newInstance(0, profile, false));
            }
            else {
                showSelectDoctorIfNeeded();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so a push that arrives while
        // paused triggers no sync.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushMessageReceiver,
                new IntentFilter(NOTIFICATION_MESSAGE_ACTION));
        // Refreshed on every resume, as counts may change while another activity was in front.
        updateCounters();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushMessageReceiver);
        super.onPause();
    }

    private void sync() {
        ProgressDialog progress = new ProgressDialog(this);
        // Cannot be cancelled by the patient; it is dismissed in whenComplete.
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.synchronization_in_progress));
        progress.show();
        // The result's sync tasks are awaited through UCompletableFuture.onMainThread before the
        // dialog is dismissed and sections are told to reload.
        SyncronizationManager.syncAll(this)
                .thenAccept(result -> UCompletableFuture.onMainThread(result.getAllSyncTasks())
                        .whenComplete((r, e) -> {
                            progress.dismiss();
                            if (e != null) {
                                Log.e(TAG, "Sync after a push failed", e);
                            }
                            // Failures of optional steps still count as complete, as elsewhere.
                            if (e == null || !result.isAnyRequiredSyncTasksFailed()) {
                                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(WistimApp.ACTION_SYNC_COMPLETE));
                                updateCounters();
                            }
                        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept for updateCounters, which returns early until this point and is called right after.
        this.menu = menu;
        updateCounters();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // As Back: a fragment's own back handling (the forced password change) decides.
            getOnBackPressedDispatcher().onBackPressed();
        }
        else if (id == R.id.action_today) {
            showHome(new Date());
        }
        else if (id == R.id.action_monitorage) {
            MonitorageFragment fragment = new MonitorageFragment();
            fragment.setArguments(new Bundle());
            showSection(fragment);
        }
        else if (id == R.id.action_classeur) {
            showSection(new ClasseurFragment());
        }
        else if (id == R.id.action_historique) {
            showSection(new HistoryFragment());
        }
        else if (id == R.id.action_info_files) {
            showSection(new InfoFilesFragment());
        }
        else if (id == R.id.action_doctor_info_files) {
            showSection(new DoctorInfoFilesFragment());
        }
        else if (id == R.id.action_my_messages) {
            MessagesFragment messagesFragment = new MessagesFragment();
            messagesFragment.setListener(this);
            showSection(messagesFragment);
        }
        else if (id == R.id.action_my_profile) {
            startActivity(new Intent(this, EditProfileActivity.class));
        }
        else if (id == R.id.action_my_subscription) {
            startActivity(new Intent(this, MySubscriptionActivity.class));
        }
        else {
            // Ids not handled here go to the superclass and its result is returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Today's treatment, or that of the given day, as the root of the back stack.
     */
    private void showHome(Date day) {
        // Pops every back-stack entry at once (a null name with POP_BACK_STACK_INCLUSIVE), so the
        // replace below becomes the root.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        TreatmentFragment fragment = new TreatmentFragment();
        Bundle arguments = new Bundle();
        // The day goes as epoch milliseconds under "day", the same key onShowDayTreatment uses.
        arguments.putLong("day", day.getTime());
        fragment.setArguments(arguments);
        // Not added to the back stack: Back from the home leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    /**
     * Each call pushes one entry, so opening the same section twice stacks two copies.
     */
    private void showSection(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void setToolbarTitle(int titleStringResourceId, int subtitleStringResourceId) {
        setToolbarTitle(getString(titleStringResourceId), subtitleStringResourceId);
    }

    /**
     * The callers pass a drawable, a colour or 0 as the second argument: only a drawable is shown,
     * beside the title.
     */
    @Override
    public void setToolbarTitle(String title, int subtitleStringResourceId) {
        txtTitle.setText(title);
        // The 0 check keeps 0 from reaching getResourceTypeName, which throws
        // Resources.NotFoundException for an id that does not exist.
        boolean isDrawable = subtitleStringResourceId != 0
                && "drawable".equals(getResources().getResourceTypeName(subtitleStringResourceId));
        // 0 clears the drawable, so a title without one removes the icon left by the previous
        // section.
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(isDrawable ? subtitleStringResourceId : 0, 0, 0, 0);
    }

    /**
     * Shows the unread counts the app keeps on their sections of the menu: notices and chat
     * messages on "my messages", files not seen yet on the binder.
     */
    public void updateCounters() {
        // Null until onCreateOptionsMenu, which calls this method again once the menu exists.
        if (menu == null) {
            return;
        }
        // Two sources are summed: for example, 2 unread notices and 3 new chat messages give 5.
        int unreadMessages = MessageDS.getInstance().getUnreadMessagesCount() + ChatDS.getInstance().getNumberOfNewMessages();
        int filesNotSeen = CategoryFileCountDS.getInstance().getAllDocumentsNotSeen();
        menu.findItem(R.id.action_my_messages).setTitle(withCount(R.string.my_messages, unreadMessages));
        menu.findItem(R.id.action_classeur).setTitle(withCount(R.string.classeur, filesNotSeen));
    }

    private String withCount(int titleRes, int count) {
        // A count of 0 or below shows the bare title; a count of 5 shows "title (5)".
        return count > 0 ? getString(titleRes) + " (" + count + ")" : getString(titleRes);
    }

    /**
     * Opens the doctor choice once for a patient who has neither a doctor nor a pending request;
     * Db.cleanup clears the preferences that remember it.
     */
    public void showSelectDoctorIfNeeded() {
        Profile profile = WistimApp.profile;
        // A pending doctor id counts only when above 0; null or 0 means there is no request.
        if (profile == null || profile.getDoctor() != null
                || (profile.getPendingDoctorId() != null && profile.getPendingDoctorId() > 0)) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("WistimPreferences", Context.MODE_PRIVATE);
        if (preferences.getBoolean("SelectDoctorNotificationDisplayed", false)) {
            return;
        }
        // The flag is set before the screen opens, so the doctor choice is shown once even if the
        // patient leaves it without choosing.
        preferences.edit()
                .putBoolean("SelectDoctorNotificationDisplayed", true)
                .putLong("SelectDoctorNotificationDate", System.currentTimeMillis())
                .apply();
        startActivity(new Intent(this, SelectDoctorActivity.class));
    }

    @Override
    public void onShowDayTreatment(Date date) {
        TreatmentDayFragment fragment = new TreatmentDayFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("day", date.getTime());
        fragment.setArguments(arguments);
        // Without a listener, the day fragment's callbacks would not reach this activity.
        fragment.setListener(this);
        showSection(fragment);
    }

    @Override
    public void onOpenPasswordChangeFlow() {
        showSection(ChangePasswordFragment.newInstance());
    }

    /**
     * Hands the day to the device's calendar app, as an event the patient can set a reminder on.
     */
    @Override
    public void onAddAlarm(Date date) {
        // Only a begin time is given, as epoch milliseconds; the calendar app fills in the rest.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, getString(R.string.my_treatment))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());
        // A device without a calendar app throws ActivityNotFoundException, which shows the toast
        // instead.
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_suitable_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tells the server the day's treatment was taken, then syncs it so the day shows as validated.
     */
    @Override
    public void onValidateTreatment(Date date) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.please_wait));
        progress.show();
        // Validate, then a full sync, then wait for every sync task; a failure at any stage skips
        // the rest and reaches whenComplete with e set.
        UCompletableFuture.onMainThread(RetrofitClient.getClient()
                        .create(ValidateTreatmentService.class)
                        .validateTreatment(new ValidateTreatmentRequest(WistimApp.connection.getToken(), date))
                        .thenCompose(body -> SyncronizationManager.syncAll(this))
                        .thenCompose(SyncronizationManager.SyncResult::getAllSyncTasks))
                .whenComplete((r, e) -> {
                    progress.dismiss();
                    if (e != null) {
                        String message = ThrowableUtils.extractServerMessageFromThrowable(e);
                        // An empty server message falls back to the generic request_failed text.
                        AlertUtils.displayAlert(this, message.isEmpty() ? getString(R.string.request_failed) : message,
                                (dialog, which) -> dialog.dismiss());
                    }
                    // Sent on failure as well, so the shown section reloads whatever local state
                    // it has.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(WistimApp.ACTION_SYNC_COMPLETE));
                });
    }

    @Override
    public void onSeeTreatment(Date date) {
        updateCounters();
    }

    @Override
    public void showAlternativeTreatment(List<AlternativeMedicament> allTags) {
        showSection(AlternativeTreatmentFragment.newInstance(allTags));
    }

    @Override
    public void onFileCategoryClick(FileCategory fileCategory) {
        ClasseurCategoryFragment fragment = new ClasseurCategoryFragment();
        Bundle arguments = new Bundle();
        // The category travels as its index, not as the object.
        arguments.putInt("category", fileCategory.getIndex());
        arguments.putBoolean(ClasseurCategoryFragment.ARG_NO_UPLOAD_PERMITED, false);
        fragment.setArguments(arguments);
        showSection(fragment);
    }

    /**
     * From a notice: the treatment of that day, as the home.
     */
    @Override
    public void onViewTreatment(Date date) {
        // Clears the back stack, so Back then leaves the app instead of returning to the notices.
        showHome(date);
    }

    @Override
    public void onMessagesRead() {
        updateCounters();
    }
}
