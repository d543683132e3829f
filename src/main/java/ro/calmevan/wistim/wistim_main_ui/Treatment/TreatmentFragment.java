/*
 * Shows a day-by-day treatment screen. A horizontal calendar pager picks a day, and an expandable
 * list below it shows that day's appointments and medications, read from the local data sets. The
 * selected day is kept in the fragment arguments under "day", so onPageSelected, update and
 * updateSelectedDate all read and write the same value. On resume, or when the host calls update,
 * the fragment may sync appointments and treatments with the server and then reload the list on
 * the main thread; a local sync-complete broadcast also triggers a reload. It also drives the
 * notification permission, rate-app, password, partner, subscription, COVID survey and bHCG
 * dialogs.
 */
package ro.calmevan.wistim.wistim_main_ui.Treatment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindColor;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import java9.util.concurrent.CompletableFuture;
import java9.util.stream.StreamSupport;

import ro.calmevan.wistim.Preferences;
import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.SyncronizationManager;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.custom_widgets.HorizontalCalendarAdapter;
import ro.calmevan.wistim.custom_widgets.HorizontalCalendarView;
import ro.calmevan.wistim.data_model.MedicamentV3;
import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.data_model.RendezVous;
import ro.calmevan.wistim.data_model.Subscription;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.data_sets.MedicamentV3DS;
import ro.calmevan.wistim.data_sets.RendezVousDS;
import ro.calmevan.wistim.data_sets.SubscriptionDS;
import ro.calmevan.wistim.hipay.MySubscriptionActivity;
import ro.calmevan.wistim.interfaces.ActionCallback;
import ro.calmevan.wistim.interfaces.SimpleCallback;
import ro.calmevan.wistim.locale.Language;
import ro.calmevan.wistim.profile_ui.EditProfileActivity;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.BhcgResultsService;
import ro.calmevan.wistim.services.ChangePasswordService;
import ro.calmevan.wistim.services.RendezVousService;
import ro.calmevan.wistim.services.requests.BhcgResultRequest;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.requests.GetRendezVousByIdRequest;
import ro.calmevan.wistim.services.requests.IsPasswordChangeRequiredRequest;
import ro.calmevan.wistim.services.requests.TreatmentRequestV3;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.BlurBuilder;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.ThrowableUtils;
import ro.calmevan.wistim.utils.UCompletableFuture;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.wistim_main_ui.AdvicesActivity;
import ro.calmevan.wistim.wistim_main_ui.SurveyCovid19.SurveyActivity;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * Must be hosted by WistimActivity: onAttach casts the activity to the listener type, and
 * updateTitle casts it to set the toolbar title. The fragment is its own pager listener, and only
 * onPageSelected does any work.
 */
public class TreatmentFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = TreatmentFragment.class.getSimpleName();
    /**
     * Both templates take the formatted date. updateTitle picks the French one, which adds the
     * "Le" prefix.
     */
    private static final String titleTemplate = "%1s";
    private static final String titleTemplateFr = "Le %1s";

    @BindColor(R.color.color_dark_red)
    public int colorDarkRed;

    @BindColor(R.color.color_accent_prod)
    public int colorAccent;

    /**
     * Both formatters use the app locale. The first builds the upper-cased month header; the
     * second builds the toolbar title and the survey availability message.
     */
    private final SimpleDateFormat monthYearFormatter = new SimpleDateFormat("MMMM yyyy", WistimApp.locale);
    private final SimpleDateFormat dayMonthYearFormatter = new SimpleDateFormat("dd MMMM yyyy", WistimApp.locale);

    /**
     * The day whose data is shown. updateSelectedDate resets it from the "day" argument, and each
     * page selection replaces it.
     */
    private Calendar mSelectedDay;
    private HorizontalCalendarView mPager;
    private HorizontalCalendarAdapter mCalendarAdapter;
    private TextView mTxtMonth;
    private ExpandableListView mElvTreatment;
    private TreatmentAdapter mTreatmentAdapter;
    private Button mBtnSeeTreatment;
    private BroadcastReceiver syncCompleteBroadcastReceiver;
    private IntentFilter syncCompleteIntentFilter;
    /**
     * False until the first onResume finishes, so the first resume loads only local data. It is
     * set back to false before leaving for the treatment or subscription screens, so returning
     * from them skips the network sync.
     */
    private boolean shouldSyncOnResume = false;
    /**
     * Set while syncData runs. This stops resume, update and the sync-complete receiver from
     * starting a second sync, and stops the receiver from reloading mid-sync.
     */
    private boolean syncInProgress = false;
    private Unbinder unbinder;
    /**
     * Latest subscription from SubscriptionDS, refreshed after each load. getChildView blurs
     * appointment rows when it is null or neither Active nor Unconfirmed.
     */
    private Subscription subscription = null;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    private final ChangePasswordService changePasswordService = RetrofitClient.getClient().create(ChangePasswordService.class);
    /**
     * Starts as an already completed false future so onViewCreated always has something to chain
     * on. onCreate replaces it with the server check.
     */
    private CompletableFuture<Boolean> isPasswordChangeRequiredFuture = CompletableFuture.completedFuture(false);
    private TreatmentFragmentListener listener;

    /**
     * Bound to the looper of the thread that builds the fragment. Future callbacks are posted
     * through it so UI work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Registered as a field initializer because the activity-result API requires registration
     * before the fragment is started. The result callback only shows a toast when the permission
     * is refused.
     */
    private final ActivityResultLauncher<String> requestNotificationsPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (!isGranted) {
                    Toast.makeText(
                            getContext(),
                            R.string.notifications_permission_not_granted,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
    );

    // My RDVs [List<RendezVous>]
    // My Treatment [List<MedicamentV3>]
    private String strMyRDVs;
    /**
     * Both strings are read in onAttach. They serve as the list's group headers and as the keys of
     * the adapter's map.
     */
    private String strMyTreatment;

    /**
     * Restores the selected day from the "day" argument, where 0 means unset. When unset, the
     * current moment is used and written back so later calls keep that same day. For example, a
     * fragment first built in the afternoon keeps that timestamp, so a call the next morning still
     * shows the previous day.
     */
    private void updateSelectedDate() {
        mSelectedDay = Calendar.getInstance();
        long time = getArguments().getLong("day", 0);
        if (time > 0)
            mSelectedDay.setTimeInMillis(time);
        else {
            getArguments().putLong("day", mSelectedDay.getTimeInMillis());
        }
    }

    /**
     * Installs an empty arguments bundle so getArguments has a bundle to read and write "day" in.
     */
    public TreatmentFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be WistimActivity; the cast throws otherwise.
        listener = (WistimActivity) getActivity();
        // Read here, before onCreateView builds the adapter, because the adapter's constructor
        // already uses these strings as map keys.
        strMyRDVs = getString(R.string.my_rendezvous);
        strMyTreatment = getString(R.string.my_treatment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reloads the current day from local data when a sync-complete broadcast arrives. It skips
        // the reload while this fragment's own sync runs, because that sync reloads in its
        // callbacks.
        syncCompleteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!syncInProgress)
                    loadTreatment(mSelectedDay.getTime());
            }
        };

        // The receiver is registered in onResume and unregistered in onPause, so broadcasts are
        // handled only while the fragment is resumed.
        syncCompleteIntentFilter = new IntentFilter("ro.calmevan.wistim.ACTION_SYNC_COMPLETE");

        // Starts the server check for a forced password change when the fragment is created.
        // onViewCreated chains on the answer, and the mapping keeps only the boolean flag.
        isPasswordChangeRequiredFuture = UCompletableFuture.onMainThread(
                changePasswordService.isPasswordChangeRequired(
                        new IsPasswordChangeRequiredRequest(WistimApp.connection.getToken())
                )
        ).thenApply(response -> response.isPasswordChangeRequired());
        // On Android 13 and later this may show a rationale dialog or the system permission
        // prompt.
        askForNotificationsPermissionIfNeeded();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.traitement_layout,
                container, false);
        // Fills the @BindColor fields used for the button tint; the binding is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, contentView);

        // Must run before the month label and the pager are set up, since both read mSelectedDay.
        updateSelectedDate();

        mTxtMonth = (TextView) contentView.findViewById(R.id.txt_month);
        mTxtMonth.setTypeface(Utils.getFontOpenSans(getActivity()));
        mPager = (HorizontalCalendarView) contentView.findViewById(R.id.pager);
        mCalendarAdapter = new HorizontalCalendarAdapter(getActivity());
        mPager.setAdapter(mCalendarAdapter);

        mElvTreatment = contentView.findViewById(R.id.elv_traitement);
        mTreatmentAdapter = new TreatmentAdapter(getActivity());
        mElvTreatment.setAdapter(mTreatmentAdapter);
        // Both groups are expanded at once. The adapter always reports two groups, each with at
        // least one child row.
        mElvTreatment.expandGroup(0);
        mElvTreatment.expandGroup(1);

        mBtnSeeTreatment = (Button)contentView.findViewById(R.id.btn_see_treatment);
        mBtnSeeTreatment.setTypeface(Utils.getFontOpenSansSemibold(getActivity()));
        // Opening the day's treatment requires an Active or Unconfirmed subscription, read fresh
        // at tap time. Without one, a dialog offers the subscription screen instead.
        mBtnSeeTreatment.setOnClickListener(v -> {
            subscription = SubscriptionDS.getInstance().getCurrent();
            if (subscription == null || (subscription.getStatus() != Subscription.Status.Active && subscription.getStatus() != Subscription.Status.Unconfirmed)) {
                showSubscriptionRequiredDialog();
                return;
            }
            // Cleared so that, when the user comes back, the next onResume loads local data
            // instead of syncing.
            shouldSyncOnResume = false;
            listener.onShowDayTreatment(mSelectedDay.getTime());
        });
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitle();
        updateMonth();

        // Show password change form if the server requires it.
        isPasswordChangeRequiredFuture.thenAccept(isPasswordChangeRequired -> {
            // Replaces the field with a completed false future, so a recreated view does not open
            // the password flow a second time.
            if (!isPasswordChangeRequired) return;
            isPasswordChangeRequiredFuture = CompletableFuture.completedFuture(false);
            listener.onOpenPasswordChangeFlow();
        }).thenRun(() -> {
            // Runs after the password step, whether or not that step opened the flow. If the
            // server check failed, the exceptional result skips this step too.
            if (isPartnerSexRequired()) {
                showPartnerSexRequiredDialog();
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The pager is positioned before the listener is added. This keeps the initial jump from
        // reaching onPageSelected and causing an extra reload.
        mPager.setCurrentItem(mCalendarAdapter.getDayPosition(mSelectedDay));
        mPager.addOnPageChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife binding made in onCreateView.
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the group expand arrow near the right edge. The bounds run from screen width minus
        // padding minus icon width, up to screen width minus padding. For example, a 1080 px
        // screen with 48 px padding and a 72 px icon gives 960 to 1032. The bounds are recomputed
        // on every layout pass while the fragment is started.
        mElvTreatment.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener = () -> {
            int iconSize = getResources().getDrawable(R.drawable.ic_lv_arrow).getIntrinsicWidth();
            int paddingRight = (int)(getActivity().getResources().getDimension(R.dimen.margin_normal));
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            mElvTreatment.setIndicatorBoundsRelative(
                    metrics.widthPixels - paddingRight - iconSize,
                    metrics.widthPixels - paddingRight
            );
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the same listener instance that onStart stored in mGlobalLayoutListener.
        mElvTreatment.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    public void onPageSelected(int position) {
        mPager.updateCurrentItem();
        // The new day is recorded in the arguments so later updateSelectedDate calls keep it. The
        // list is then reloaded and the title and month label refreshed.
        mSelectedDay = mCalendarAdapter.getDay(position);
        getArguments().putLong("day", mSelectedDay.getTimeInMillis());
        loadTreatment(mSelectedDay.getTime());
        updateTitle();
        updateMonth();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    private void askForNotificationsPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); earlier versions
        // return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        // If the user refused before, a rationale dialog is shown first, and its OK button
        // launches the request.
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            showNotificationsPermissionRationale();
            return;
        }
        requestNotificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void showNotificationsPermissionRationale() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        final var alertBuilder = new AlertDialog.Builder(requireContext());
        alertBuilder
                .setMessage(R.string.notifications_permission_rationale_message)
                .setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) -> requestNotificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                );
        alertBuilder.create().show();
    }

    /**
     * Reads the day's medications by a date string from WSUtils.newDateFormatter, and its
     * appointments by the Date itself. Both go to the adapter. The see-treatment button is enabled
     * only when medications exist, and it is tinted by whether all of them are validated. Finally,
     * the rate-app prompt may be shown.
     */
    private void loadTreatment(Date date) {
        SimpleDateFormat sdf = WSUtils.newDateFormatter();
        String strDate = sdf.format(date);
        List<MedicamentV3> treatment = MedicamentV3DS.getInstance().findByDate(strDate);
        List<RendezVous> rendezVous = RendezVousDS.getInstance().findByDay2(date);
        boolean isThereTreatment = !treatment.isEmpty();
        boolean areAllTreatmentsSeen = true;
        if (isThereTreatment) {
            for (MedicamentV3 med : treatment) {
                // Any non-null medication that is not validated makes the flag false. Null entries
                // are skipped, and an empty list leaves it true.
                if (med != null && (!areAllTreatmentsSeen || !med.isValidated())) {
                    areAllTreatmentsSeen = false;
                }
            }
        }
        if (mTreatmentAdapter  != null) {
            mTreatmentAdapter.setTreatment(rendezVous, treatment);
        }
        if (mBtnSeeTreatment != null) {
            mBtnSeeTreatment.setEnabled(isThereTreatment);
            // Half opacity marks the button as disabled on days without medications.
            mBtnSeeTreatment.setAlpha(isThereTreatment ? 1f : 0.5f);
        }
        updateButtonStatus(areAllTreatmentsSeen);

        // Rate-app prompt: it is shown once, on a day with a MAIN appointment, once the current
        // time is later than the shown date minus one day. For a shown date at 10:00, the
        // threshold is 10:00 the day before, so viewing it at 11:00 that earlier day already
        // qualifies.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -1);
        Date hourTresh = calendar.getTime();
        Date today = new Date();
        if (thereAreMainRdv(rendezVous) && !Preferences.wasRateAppNotificationDisplayed(getContext()) && today.after(hourTresh)) {
            showRateApp();
            // Recorded right away so later loads do not show the prompt again.
            Preferences.setRateAppNotificationDisplayed(getContext());
        }
    }

    private void updateButtonStatus(boolean seen) {
        if (mBtnSeeTreatment != null) {
            // SRC_OVER covers the button background with the accent colour when every medication
            // is validated, and with dark red otherwise.
            mBtnSeeTreatment.getBackground().setColorFilter(seen ? colorAccent : colorDarkRed, PorterDuff.Mode.SRC_OVER);
        }
    }

    /**
     * True if any appointment in the list has type MAIN; an empty list gives false.
     */
    private boolean thereAreMainRdv(List<RendezVous> rendezVous) {
        for (RendezVous rdv : rendezVous) {
            if (rdv.getType() == RendezVous.Type.MAIN)
                return true;
        }
        return false;
    }

    private void showRateApp() {
        // Returns without a dialog if the prompt was already recorded in the preferences.
        if (Preferences.wasRateAppNotificationDisplayed(getContext())) return;
        // Not cancelable, so the user must pick Rate or Later.
        new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle(R.string.rate_app_dialog_title)
                .setView(R.layout.layout_rate_app_alert)
                .setPositiveButton(R.string.rate, (dialog, which) -> goToPlayStore())
                .setNeutralButton(R.string.later, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    private void goToPlayStore() {
        // Tries the store app's market URI first. When no activity handles it, the catch opens the
        // store's web page instead.
        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store in a separate task that is not kept in the back history.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
        }
    }

    private void updateTitle() {
        WistimActivity activity = (WistimActivity) getActivity();
        // Today shows a fixed title. Other days show the full date, with the "Le" prefix when the
        // default locale is Locale.FRANCE.
        if (Utils.isToday(mSelectedDay)) {
            activity.setToolbarTitle(R.string.today, R.drawable.ic_traitement_transparent);
        } else {
            Date date = mSelectedDay.getTime();
            activity.setToolbarTitle(String.format((Locale.getDefault() == Locale.FRANCE) ? titleTemplateFr : titleTemplate, dayMonthYearFormatter.format(date)), R.drawable.ic_traitement_transparent);
        }
    }

    private void updateMonth() {
        String txtMonth = monthYearFormatter.format(mSelectedDay.getTime());
        // Upper-cased for the month header above the calendar.
        mTxtMonth.setText(txtMonth.toUpperCase());
    }

    /**
     * A partner with a first name, last name, email or birthday filled in is treated as an older
     * profile, and only such a profile must state the partner's sex. A partner with none of these
     * fields, or no partner at all, needs nothing.
     */
    private boolean isPartnerSexRequired() {
        Person partner = WistimApp.profile.getConjoint();
        if (partner == null) return false;
        boolean userOnLegacyVersion = !TextUtils.isEmpty(partner.getFirstName()) || !TextUtils.isEmpty(partner.getLastName()) || !TextUtils.isEmpty(partner.getEmail()) || partner.getBirthday() != null;
        return userOnLegacyVersion && partner.getSex() == null;
    }

    private void showPartnerSexRequiredDialog() {
        // Not cancelable. OK opens the profile editor with page index 2.
        new AlertDialog.Builder(requireContext())
                .setCancelable(false)
                .setMessage(R.string.message_please_specify_partner_sex)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(getContext(), EditProfileActivity.class);
                    intent.putExtra("pageIndex", 2);
                    startActivity(intent);
                })
                .show();
    }

    /**
     * Public refresh for the host. It re-reads the selected day from the arguments and scrolls the
     * pager to it. It then syncs when online and the sync flag is set, or reloads local data at
     * once. It returns early when no view exists, because it uses the pager and the list.
     */
    public void update() {
        if (getView() == null)
            return;
        updateSelectedDate();
        int selectedItem = mCalendarAdapter.getDayPosition(mSelectedDay);
        // The page listener is attached by now, so a change of position also runs onPageSelected.
        mPager.setCurrentItem(selectedItem, true);
        if (Utils.isOnline(getContext()) && shouldSyncOnResume) {
            if (!syncInProgress) {
                syncInProgress = true;
                // Both callbacks do the same reload and clear syncInProgress, so a failed sync
                // still shows local data.
                syncData(() -> {
                    mPager.updateCurrentItem();
                    loadTreatment(mSelectedDay.getTime());
                    subscription = SubscriptionDS.getInstance().getCurrent();
                    syncInProgress = false;
                }, error -> {
                    mPager.updateCurrentItem();
                    loadTreatment(mSelectedDay.getTime());
                    subscription = SubscriptionDS.getInstance().getCurrent();
                    syncInProgress = false;
                });
            }
        } else {
            mPager.updateCurrentItem();
            loadTreatment(mSelectedDay.getTime());
            subscription = SubscriptionDS.getInstance().getCurrent();
        }
        // From here on, later resumes and updates may sync.
        shouldSyncOnResume = true;
        updateTitle();
        updateMonth();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncCompleteBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncCompleteBroadcastReceiver, syncCompleteIntentFilter);
        // Same sync-or-load logic as update. While the flag is still false, as on a first resume,
        // only local data is loaded.
        if (Utils.isOnline(getContext()) && shouldSyncOnResume) {
            if (!syncInProgress) {
                syncInProgress = true;
                syncData(() -> {
                    mPager.updateCurrentItem();
                    loadTreatment(mSelectedDay.getTime());
                    subscription = SubscriptionDS.getInstance().getCurrent();
                    syncInProgress = false;
                }, error -> {
                    mPager.updateCurrentItem();
                    loadTreatment(mSelectedDay.getTime());
                    subscription = SubscriptionDS.getInstance().getCurrent();
                    syncInProgress = false;
                });
            }
        } else {
            mPager.updateCurrentItem();
            loadTreatment(mSelectedDay.getTime());
            subscription = SubscriptionDS.getInstance().getCurrent();
        }
        shouldSyncOnResume = true;
    }

    private void showSubscriptionRequiredDialog() {
        new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setMessage(R.string.message_subscription_required_to_view_treatment)
                .setPositiveButton(R.string.ok, ((dialog, which) -> {
                    // Cleared so that returning from the subscription screen loads local data
                    // instead of syncing.
                    shouldSyncOnResume = false;
                    startActivity(new Intent(getContext(), MySubscriptionActivity.class));
                }))
                .setNeutralButton(R.string.later, ((dialog, which) -> {
                    dialog.dismiss();
                }))
                .show();
    }

    /**
     * Starts the appointment and treatment syncs together. onSuccess runs when both finish;
     * onFailure runs with the error if either fails. Either callback is posted through handler.
     */
    private void syncData(
            final SimpleCallback onSuccess,
            final ActionCallback<Throwable> onFailure
    ) {
        var token = WistimApp.connection.getToken();
        var syncRendezVous = SyncronizationManager.syncRendezVous(new GenericRequest(token));

        // Treatments are requested in the language saved in the app's language preferences, or in
        // the device language when none is saved. A code that Language.fromCode does not recognise
        // falls back to English.
        var localeLanguageCode = getContext()
                .getSharedPreferences("com.wistim.App.Language.Preferences", 0)
                .getString("com.wistim.Selected.Language", Locale.getDefault().getLanguage());
        var localeLanguage = Language.fromCode(localeLanguageCode);
        if (localeLanguage == null) localeLanguage = Language.ENGLISH;
        var syncTreatments = SyncronizationManager.syncTreatmentsV3(
                new TreatmentRequestV3(
                        token,
                        localeLanguage.getCode()
                )
        );

        // allOf completes only once both futures have completed. Its failure is logged and
        // forwarded through handler.
        CompletableFuture.allOf(syncRendezVous, syncTreatments)
                .thenAccept(v -> handler.post(onSuccess::callback))
                .exceptionally(e -> {
                    handler.post(() -> onFailure.callback(e));
                    Log.e(TAG, e.getMessage());
                    return null;
                });
    }

    /**
     * Callbacks to the host. They are called when the user opens the selected day's treatment and
     * when the server requires a password change.
     */
    public interface TreatmentFragmentListener {
        void onShowDayTreatment(Date date);
        void onOpenPasswordChangeFlow();
    }

    /**
     * Two-group list backed by a map from group header to child list: group 0 holds appointments,
     * group 1 holds medications. Each list always has at least one element. A single null
     * placeholder stands for an empty group, and getChildView draws it as an empty-state row.
     */
    public class TreatmentAdapter extends BaseExpandableListAdapter {

        private final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("dd/MM", WistimApp.locale);
        /**
         * Keyed by strMyRDVs and strMyTreatment; setTreatment rebuilds it while synchronized on
         * the map.
         */
        public final Hashtable<String, List<?>> mTreatment;
        Context context;
        /**
         * Target size for decoding medication photos, used as both the width and the height bound.
         */
        final int itemHeight = getResources().getDimensionPixelSize(R.dimen.treatment_item_height);
        public TreatmentAdapter(Context context) {
            this.context = context;
            mTreatment = new Hashtable<>();
            // Placeholders so both groups show their empty rows before the first load.
            List<MedicamentV3> treatment = new ArrayList<>();
            treatment.add(null);
            List<RendezVous> rendezVous = new ArrayList<>();
            rendezVous.add(null);
            mTreatment.put(strMyRDVs, rendezVous);
            mTreatment.put(strMyTreatment, treatment);
        }

        /**
         * Copies both lists so later changes to the caller's lists do not reach the adapter. Each
         * empty list is replaced with a single null placeholder, then the list view is notified.
         * For example, two appointments and no medications give group sizes 2 and 1.
         */
        public void setTreatment(List<RendezVous> rendezVous, List<MedicamentV3> treatment) {
            synchronized (mTreatment) {
                mTreatment.clear();
                List<RendezVous> rdvList = new ArrayList<>();
                rdvList.addAll(rendezVous);

                List<MedicamentV3> treatmentList = new ArrayList<>();
                treatmentList.addAll(treatment);

                if (rdvList.isEmpty()) {
                    rdvList.add(null);
                }

                if (treatmentList.isEmpty()) {
                    treatmentList.add(null);
                }

                mTreatment.put(strMyRDVs, rdvList);

                mTreatment.put(strMyTreatment, treatmentList);
            }
            notifyDataSetChanged();
        }

        /**
         * Never zero, because empty lists hold a placeholder.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            return mTreatment.get(getGroup(groupPosition)).size();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // All ids are zero, which fits hasStableIds returning false.
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {

            // Any position other than 0 maps to the medication group.
            return groupPosition == 0? strMyRDVs : strMyTreatment;
        }

        @Override
        public int getGroupCount() {
            // A fixed count. onCreateView relies on it when it expands groups 0 and 1.
            return 2;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null for a placeholder row.
            return mTreatment.get(getGroup(groupPosition)).get(childPosition);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // A new view is inflated on each call; convertView is not reused.
            convertView = View.inflate(getActivity(), R.layout.treatment_group_item, null);
            TextView txtHeader = (TextView)convertView.findViewById(R.id.txt_header);
            txtHeader.setText(getGroup(groupPosition).toString());
            txtHeader.setTypeface(Utils.getFontOpenSansSemibold(getActivity()));
            return convertView;
        }

        /**
         * Builds a fresh row on each call. Group 0 rows show an appointment with its advice, COVID
         * survey and bHCG actions, blurred when there is no usable subscription. Group 1 rows show
         * a medication with its photo, blurred until it is seen.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            if (groupPosition == 0) {
                final RendezVous rdv = (RendezVous)getChild(groupPosition, childPosition);
                if (rdv != null) {
                    @SuppressLint("InflateParams") final long id = rdv.getId();
                    convertView = View.inflate(getActivity(), R.layout.treatment_child_1_item, null);
                    final TextView txtSchedule = (TextView)convertView.findViewById(R.id.txt_schedule);
                    final TextView txtType = (TextView)convertView.findViewById(R.id.txt_type);
                    final ImageView imgAdvices = (ImageView)convertView.findViewById(R.id.img_advices);
                    final LinearLayout bhcgDescription = (LinearLayout)convertView.findViewById(R.id.bhcg_description);
                    final ImageView blurImg = (ImageView) convertView.findViewById(R.id.imageView);
                    txtSchedule.setTypeface(Utils.getFontOpenSansItalic(getActivity()));
                    txtType.setTypeface(Utils.getFontOpenSansItalic(getActivity()));
                    // Blood test and bHCG rows show no time. When the appointment has no name, the
                    // row shows the type's string resource instead.
                    txtSchedule.setText(rdv.getType() == RendezVous.Type.BLOOD_TEST || rdv.getType() == RendezVous.Type.BHCG ? "" : rdv.getTime());
                    txtType.setText(rdv.getName() != null ? rdv.getName() : getString(rdv.getType().getString()));
                    final String advices = rdv.getAdvices();
                    final boolean hasAdvices = advices != null && advices.length()>0;
                    // COVID survey rows use the advice icon as the entry point to the survey.
                    if (rdv.getType() == RendezVous.Type.COVID_SURVEY) {
                        imgAdvices.setVisibility(View.VISIBLE);
                        imgAdvices.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.covid19, context.getTheme()));
                        imgAdvices.setOnClickListener(v -> {
                            // The survey opens only once the current time is past the start of the
                            // appointment's day, with hour, minute and second cleared. For an
                            // appointment at 15:00 on a given day, it is available from 00:00:00
                            // that day. Earlier taps show the available-from message.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(rdv.getDate());
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            Date date = calendar.getTime();
                            Date today = new Date();
                            if (!today.after(date)) {
                                String message = getString(R.string.covid19_questionnaire_will_be_available_after_date, dayMonthYearFormatter.format(date));
                                new AlertDialog.Builder(requireContext())
                                        .setTitle("")
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {})
                                        .create()
                                        .show();
                                return;
                            }
                            // Before opening SurveyActivity, asks the server whether this
                            // appointment's questionnaire was already sent. A failed check is only
                            // logged, and nothing opens.
                            UCompletableFuture.onMainThread(getIsCovidQuestionnaireSent(id)).thenAccept(isSent -> {
                                if (isSent) {
                                    new AlertDialog.Builder(requireContext())
                                            .setTitle("")
                                            .setMessage(getString(R.string.covidQuestionnaireAlreadyCompleted))
                                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {})
                                            .create()
                                            .show();
                                    return;
                                }
                                Intent intent = new Intent(getActivity(), SurveyActivity.class);
                                intent.putExtra("rdvId", (int) id);
                                startActivityForResult(intent, SurveyActivity.REQUEST_CODE_SURVEY);
                            }).exceptionally(error -> {
                                Log.e(TAG, "Failed to get questionnaire status", error);
                                return null;
                            });
                        });
                    }
                    else {
                        imgAdvices.setVisibility(hasAdvices ? View.VISIBLE : View.GONE);
                        // The advice icon is tinted dark red until the advice has a read date.
                        int color = rdv.getAdvicesReadDate() != null ? R.color.color_primary_dark_prod : R.color.color_dark_red;
                        if (hasAdvices) {
                            imgAdvices.setColorFilter(getResources().getColor(color));
                            imgAdvices.setOnClickListener(v -> {
                                Intent intent = new Intent(getContext(), AdvicesActivity.class);
                                intent.putExtra("RendezvousId", id);
                                startActivity(intent);
                            });
                        }
                    }
                    if (rdv.getType() == RendezVous.Type.BHCG) {
                        bhcgDescription.setVisibility(View.VISIBLE);
                        // Tapping the bHCG description opens the result-entry dialog for the
                        // appointment's date.
                        bhcgDescription.setOnClickListener(v -> sendBhcgValues(rdv.getDate()));
                    } else {
                        bhcgDescription.setVisibility(View.GONE);
                    }
                    // Hidden by default; only the blur step below shows it.
                    blurImg.setVisibility(View.GONE);
                    final View rowView = convertView;
                    // Without an Active or Unconfirmed subscription, the row is blurred after its
                    // first layout. The listener removes itself, blurs a snapshot of the measured
                    // row through BlurBuilder, and sizes the overlay to the row's height. It then
                    // hides the time, type and bHCG text.
                    if (subscription == null || (subscription.getStatus() != Subscription.Status.Active && subscription.getStatus() != Subscription.Status.Unconfirmed)){
                        convertView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                Bitmap bitmap = BlurBuilder.blur(getContext(), rowView, 10);
                                blurImg.setImageBitmap(bitmap);
                                blurImg.getLayoutParams().height = rowView.getMeasuredHeight();
                                blurImg.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                txtSchedule.setVisibility(View.GONE);
                                txtType.setVisibility(View.GONE);
                                bhcgDescription.setVisibility(View.GONE);
                                blurImg.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    // Empty-state row drawn for the null placeholder.
                    convertView = View.inflate(getActivity(), R.layout.treatment_child_1_item_empty, null);
                    TextView txt = (TextView)convertView.findViewById(R.id.txt);
                    if (txt != null)
                        txt.setTypeface(Utils.getFontOpenSansItalic(context));
                }
            } else {
                // Treatment
                final MedicamentV3 trait = (MedicamentV3) getChild(groupPosition, childPosition);

                // A real medication row; a null placeholder falls through to the empty-state row.
                if (trait != null) {
                    convertView = View.inflate(getActivity(), R.layout.treatment_child_2_item, null);
                    final TextView txt = (TextView) convertView.findViewById(R.id.txt);
                    final TextView txtDetails = (TextView) convertView.findViewById(R.id.txt_details);
                    final ImageView imgMedicament = (ImageView) convertView.findViewById(R.id.img_medicament);
                    final ImageView imgVideo = (ImageView) convertView.findViewById(R.id.img_flag_video);
                    txt.setTypeface(Utils.getFontOpenSans(context));
                    txtDetails.setTypeface(Utils.getFontOpenSans(context));
                    // Everything starts invisible. The photo fades in once loaded, and the text is
                    // later either shown or replaced by blurred images.
                    txt.setVisibility(View.INVISIBLE);
                    txtDetails.setVisibility(View.INVISIBLE);
                    imgMedicament.setVisibility(View.INVISIBLE);
                    imgVideo.setVisibility(View.INVISIBLE);

                    txt.setText(trait.getName());
                    txtDetails.setText(trait.getDose());
                    final String url = trait.getPhotoUrl();
                    // Photos are cached at a local path derived from the URL. An empty URL skips
                    // loading, so the image stays hidden.
                    if (!TextUtils.isEmpty(url)) {
                        final String localPath = Paths.getLocalPath(context, url);

                        // Runs off the main thread. It checks the cache file and downloads it when
                        // absent. It then decodes the file down-sampled to itemHeight, or uses the
                        // default medication drawable when no file could be obtained.
                        new AsyncTask<Void, Void, Bitmap>() {
                            Bitmap bmp = null;
                            @Override
                            protected Bitmap doInBackground(Void... params) {
                                boolean fileExists = Utils.fileExists(localPath);
                                if (!fileExists) {
                                    try {
                                        fileExists = Utils.saveStreamToFile(WSUtils.getFileStream(WSUtils.GET_FILE + url), localPath);
                                    } catch (WSException e) {
                                        // A failed download is written to the local log, and also
                                        // to the remote log when remote logging is enabled.
                                        LogEntry logEntry = new LogEntry();
                                        logEntry.type = "Exception";
                                        logEntry.data = e;
                                        if (RemoteConfig.remoteLoggingEnabled) {
                                            RemoteLog.write(logEntry);
                                        }
                                        LogDS.getInstance().write(logEntry);
                                    }
                                }
                                if (fileExists) {
                                    bmp = Utils.decodeSampledBitmapFromResourceMemOpt(localPath, itemHeight, itemHeight);
                                } else {
                                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_medicament);
                                }
                                return bmp;
                            }

                            @Override
                            protected void onPostExecute(Bitmap result) {
                                // Skips the update once the fragment is detached, because
                                // getContext then returns null.
                                if (getContext() == null) {
                                    return;
                                }

                                if (result != null) {
                                    // Photos of medications not yet seen are shown blurred.
                                    if (trait.isSeen()) {
                                        imgMedicament.setImageBitmap(result);
                                    } else {
                                        Bitmap bitmap = BlurBuilder.blur(getContext(), result, 10);
                                        imgMedicament.setImageBitmap(bitmap);
                                    }
                                    // Fades the image in from transparent over 500 ms.
                                    imgMedicament.setAlpha(0f);
                                    imgMedicament.setVisibility(View.VISIBLE);
                                    imgMedicament.animate().setDuration(500).alpha(1f);
                                }
                            }
                        }.execute();
                    }

                    // For unseen medications, after the first layout, the name and dose views are
                    // snapshot and blurred into img_name and img_details at the text's measured
                    // size. The text views are then removed from the layout.
                    if (trait.isSeen() == false) {
                        final View rowView = convertView;
                        convertView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                final ImageView imgName = (ImageView) rowView.findViewById(R.id.img_name);
                                final ImageView imgDetails = (ImageView) rowView.findViewById(R.id.img_details);
                                Bitmap bmpName = BlurBuilder.blur(getContext(), txt, 10);
                                Bitmap bmpDetails = BlurBuilder.blur(getContext(), txtDetails, 10);
                                imgName.setImageBitmap(bmpName);
                                imgName.getLayoutParams().width = txt.getMeasuredWidth();
                                imgName.getLayoutParams().height = txt.getMeasuredHeight();
                                imgDetails.setImageBitmap(bmpDetails);
                                imgDetails.getLayoutParams().width = txtDetails.getMeasuredWidth();
                                imgDetails.getLayoutParams().height = txtDetails.getMeasuredHeight();
                                txt.setVisibility(View.GONE);
                                txtDetails.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Seen medications show their name and dose as plain text.
                        txt.setVisibility(View.VISIBLE);
                        txtDetails.setVisibility(View.VISIBLE);
                    }

                } else {
                    convertView = View.inflate(getActivity(), R.layout.treatment_child_2_item_empty, null);
                    TextView txt = (TextView)convertView.findViewById(R.id.txt);
                    txt.setTypeface(Utils.getFontOpenSansItalic(context));
                    // When the day has a real appointment but no medications, the empty row says
                    // the treatment is pending.
                    if (getChildrenCount(0) > 0 && getChild(0, 0) != null)
                        txt.setText(R.string.pending_treatment);
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Shows the bHCG entry dialog. Send parses the value and submits it when online, or shows
         * a connection alert when offline. It then hides the keyboard.
         */
        private void sendBhcgValues(Date date) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setTitle(R.string.enter_bhcg_alert_title)
                    .setView(R.layout.layout_bhcg_result_alert)
                    .setPositiveButton(R.string.send, (dialogInterface, i) -> {
                        AlertDialog alertDialog = (AlertDialog)dialogInterface;
                        TextInputEditText edBhcgValue = alertDialog.findViewById(R.id.ed_bhcg_value);
                        // The button is enabled only while the field has text; input that is
                        // not a valid integer, or is too large, opens the entry dialog again.
                        int bhcgValue;
                        try {
                            bhcgValue = Integer.parseInt(edBhcgValue.getText().toString());
                        } catch (NumberFormatException e) {
                            sendBhcgValues(date);
                            return;
                        }
                        if( Utils.isOnline(getContext())) {
                            sendBhcgValuesToWebServer(date, bhcgValue);
                        } else {
                            // The offline alert is skipped when the activity is finishing.
                            if( !getActivity().isFinishing() ) {
                                AlertUtils.displayAlert(getContext(), getString(R.string.check_internet_connection),
                                        (dlg, w) -> {
                                            dlg.dismiss();
                                        });
                            }
                        }
                        // Hides the keyboard that the show listener forced open.
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if( imm.isActive()) {
                            edBhcgValue.clearFocus();
                            imm.hideSoftInputFromWindow(edBhcgValue.getWindowToken(), 0);
                        }
                    })
                    .setNeutralButton(R.string.cancel, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    })
                    .create();
            // Runs once the dialog is shown. It forces the soft keyboard up and attaches the
            // watcher that enables Send only while the field holds text.
            dialog.setOnShowListener(dialogInterface -> {
                AlertDialog alertDialog = (AlertDialog)dialogInterface;
                TextInputEditText edBhcgValue = alertDialog.findViewById(R.id.ed_bhcg_value);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(edBhcgValue.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                edBhcgValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        if (TextUtils.isEmpty(editable)) {
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
            });
            dialog.show();
            // Send starts disabled because the field starts empty; the watcher enables it on
            // input.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }

        /**
         * Posts the value to the server, and results come back through handler. Success shows a
         * confirmation unless the activity is finishing. Failure shows the server's message, or
         * request_failed when none can be extracted. Dismissing that error alert reopens the entry
         * dialog for the same date.
         */
        private void sendBhcgValuesToWebServer(Date date, int value) {
            RetrofitClient.getClient().create(BhcgResultsService.class)
                    .sendBhcgResult(new BhcgResultRequest(WistimApp.connection.getToken(), date, value))
                    .thenAccept(response -> handler.post(() -> {
                        if (!getActivity().isFinishing()) {
                            AlertUtils.displayAlert(
                                    getContext(),
                                    getString(R.string.bhcg_sent_succesfully),
                                    (dialogInterface, which) -> dialogInterface.dismiss()
                            );
                        }
                    })).exceptionally(t -> {
                        Log.e(TAG, t.getMessage());
                        String errorText = ThrowableUtils.extractServerMessageFromThrowable(t);
                        if (errorText.isEmpty()) {
                            errorText = getString(R.string.request_failed);
                        }
                        // Copied into an effectively final variable so the posted lambda can use
                        // it.
                        String alertText = errorText;
                        handler.post(() -> {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                AlertUtils.displayAlert(
                                        getContext(),
                                        alertText,
                                        (dialogInterface, which) -> {
                                            dialogInterface.dismiss();
                                            sendBhcgValues(date);
                                        }
                                );
                            }
                        });
                        return null;
                    });
        }

        /**
         * Resolves true only when the server returns the appointment with a questionnaire send
         * date. A missing appointment resolves false.
         */
        private CompletableFuture<Boolean> getIsCovidQuestionnaireSent(long rendezvousId) {
            return getRendezVousById(rendezvousId).thenApply(rdv -> {
                if (rdv == null) return false;
                return rdv.getCovidQuestionnaireSendDate() != null;
            });
        }

        /**
         * Fetches the appointment by id and takes the first one in the response, or null when the
         * response list is empty.
         */
        private CompletableFuture<RendezVous> getRendezVousById(long id) {
            return RetrofitClient.getClient().create(RendezVousService.class)
                    .getRendezVousById(new GetRendezVousByIdRequest(WistimApp.connection.getToken(), id))
                    .thenApply(response -> {
                        return StreamSupport.stream(response.getRendezVous()).findFirst().orElse(null);
                    });
        }
    }
}
