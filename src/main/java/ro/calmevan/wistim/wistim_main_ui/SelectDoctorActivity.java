/*
 * Shows a searchable list of doctors and lets the patient choose one, which either becomes the
 * current doctor at once or is kept as a pending invitation. On creation it asks the server, in
 * parallel, for the current and the pending doctor and center, stores them in the shared profile,
 * and only then builds the list adapter on the main thread. Tapping a row runs selectDoctor, which
 * may first ask for conjoint info, then refuses the current or pending pair, or confirms and sends
 * the choice. Push broadcasts received while the screen is resumed show their message and can
 * start a full sync, gated by shouldSync. Network callbacks hand all UI work back through the
 * shared handler.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.concurrent.ExecutionException;

import java9.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.SyncronizationManager;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.alerts.FillConjointInfoDialog;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.Doctor;
import ro.calmevan.wistim.data_sets.DoctorsDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.DoctorsService;
import ro.calmevan.wistim.services.HasDoctorService;
import ro.calmevan.wistim.services.SelectDoctorService;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.services.requests.RiWitnessRequest;
import ro.calmevan.wistim.services.requests.SelectDoctorRequest;
import ro.calmevan.wistim.services.responses.RiWitnessResponse;
import ro.calmevan.wistim.utils.ThrowableUtils;
import ro.calmevan.wistim.utils.Utils;

/**
 * Acts as its own search listener, so typing in the search view drives the debounced filter below.
 */
public class SelectDoctorActivity extends BaseActivity implements SearchView.OnQueryTextListener, View.OnFocusChangeListener {

    private static final String TAG = "SelectDoctorActivity";

    /**
     * Filled by ButterKnife.bind in onCreate through the generated binding class; these are null
     * before that call.
     */
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.btn_back) ImageButton btnBack;
    @BindView(R.id.btn_invite) ImageButton btnInvite;
    @BindView(R.id.ll_search) LinearLayout linearLayout_search;
    @BindView(R.id.search_view) SearchView searchView;
    @BindView(R.id.list_view) ListView listView;
    @BindView(R.id.txt_info) TextView txtInfo;

    /**
     * Stays null until both server lookups in initViews have settled; the search runnable checks
     * for null before filtering.
     */
    DoctorsAdapter doctorsAdapter;

    BroadcastReceiver pushMessageReceiver;
    IntentFilter pushMessageIntentFilter;

    /**
     * Created in onCreate, so it is tied to the main looper; every post from network callbacks
     * therefore runs on the UI thread.
     */
    Handler handler;
    /**
     * The most recently scheduled filter task, kept so the next keystroke can cancel it.
     */
    Runnable runnable;

    /**
     * Current and pending doctor and center ids, where null means none; seeded from the cached
     * profile, overwritten by the server answers, then handed once to the adapter.
     */
    Long selectedDoctorId = null;
    Long pendingDoctorId = null;
    Long selectedCenterId = null;
    Long pendingCenterId = null;

    /**
     * True when a push message may start a sync; while a sync-offering dialog is open or a sync is
     * running it is false, so later pushes only get a plain OK dialog.
     */
    boolean shouldSync = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_doctor);
        ButterKnife.bind(this);

        // Registered in onResume and removed in onPause, so pushes are handled only while this
        // screen is in the foreground.
        pushMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                if (!TextUtils.isEmpty(message)) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(SelectDoctorActivity.this)
                                    .setCancelable(false)
                                    .setMessage(message);
                    // The first dialog shown while armed offers the sync on OK and disarms the
                    // flag, so two stacked pushes start at most one sync.
                    if (shouldSync) {
                        shouldSync = false;
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (Utils.isOnline(SelectDoctorActivity.this)) {
                                    sync();
                                } else {
                                    // Offline means no sync ran, so the flag is re-armed for the
                                    // next push to try again.
                                    shouldSync = true;
                                }
                                WistimApp.lastPushMessage = "";
                            }
                        });
                    } else {
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                    builder.show();
                } else {
                    // A push without text syncs silently when online, without a dialog and without
                    // checking or changing shouldSync.
                    if (Utils.isOnline(SelectDoctorActivity.this)) {
                        sync();
                    }
                    WistimApp.lastPushMessage = "";
                }
            }
        };
        // Only local broadcasts with exactly this action reach the receiver.
        pushMessageIntentFilter =
                new IntentFilter("com.calmevan.pushdemo.NOTIFICATION_MESSAGE_ACTION");

        handler = new Handler();

        initViews();
    }

    private void initViews() {
        searchView.setOnQueryTextListener(this);
        searchView.setOnFocusChangeListener(this);

        // Seeding from the cached profile matters because the adapter is built even if a lookup
        // fails; a failed lookup leaves its ids at these cached values.
        if (WistimApp.profile != null) {
            if (WistimApp.profile.getDoctor() != null) {
                selectedDoctorId = WistimApp.profile.getDoctor().getId();
            }
            selectedCenterId = WistimApp.profile.getCenterId();
            pendingDoctorId = WistimApp.profile.getPendingDoctorId();
            pendingCenterId = WistimApp.profile.getPendingCenterId();
        }

        String token = WistimApp.connection.getToken();
        GenericRequest request = new GenericRequest(token);
        HasDoctorService service =
                RetrofitClient.getClient().create(HasDoctorService.class);
        // allOf completes after both lookups finish; if either fails it completes exceptionally,
        // but whenComplete still runs, so the list always appears.
        CompletableFuture.allOf(
                service.hasDoctor(request).thenCompose(response -> {
                    selectedDoctorId = response.getDoctorId();
                    selectedCenterId = response.getSelectedCenterId();
                    WistimApp.profile.setCenterId(selectedCenterId);
                    CompletableFuture cf = new CompletableFuture();
                    cf.complete(null);
                    return cf;
                }),
                service.hasPendingDoctor(request).thenCompose(response -> {
                    pendingDoctorId = response.getDoctorId();
                    pendingCenterId = response.getPendingCenterId();
                    WistimApp.profile.setPendingDoctorId(pendingDoctorId);
                    WistimApp.profile.setPendingCenterId(pendingCenterId);
                    CompletableFuture cf = new CompletableFuture();
                    cf.complete(null);
                    return cf;
                })
        ).whenComplete((v, e) -> handler.post(() -> {
            // The futures complete on a network thread; the list is set on the main thread.
            doctorsAdapter = new DoctorsAdapter(
                    selectedDoctorId, selectedCenterId, pendingDoctorId, pendingCenterId);
            listView.setAdapter(doctorsAdapter);

            // A lookup failure is only logged; the adapter has already been built from whatever
            // ids were set.
            if (e != null) {
                Log.e(TAG, e.getMessage());
            }
        }));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Hide keyboard on selecting a doctor.
            hideKeyboard();

            // The row's tag holder may be missing; then no image is passed and the confirm dialog
            // keeps its layout's default picture.
            DoctorsAdapter.DoctorViewHolder viewHolder =
                    (DoctorsAdapter.DoctorViewHolder) view.getTag();
            DoctorsAdapter.DoctorListItem selectedItem =
                    doctorsAdapter.getItem(position);
            if (viewHolder != null) {
                selectDoctor(
                        selectedItem.getDoctor().getId(),
                        selectedItem.getCenterId(),
                        viewHolder.image.getDrawable());
            } else {
                selectDoctor(
                        selectedItem.getDoctor().getId(),
                        selectedItem.getCenterId(),
                        null);
            }
        });

        // The info text shows whenever the adapter has no rows, including after a filter matches
        // nothing; tapping it explains why.
        listView.setEmptyView(txtInfo);

        btnInvite.setOnClickListener(v -> inviteDoctor());
        btnBack.setOnClickListener(v -> finish());

        // Expands the search field right away instead of showing only the search icon.
        searchView.setIconified(false);
        txtInfo.setOnClickListener(v -> showNoDoctorsFoundInfo());
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the default handling; filtering happens only on text
        // changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Debounce: each change cancels the pending filter and schedules a new one 500 ms later,
        // so typing "abc" quickly filters once, for "abc".
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {
            @Override
            public void run() {
                if (doctorsAdapter != null) {
                    doctorsAdapter.getFilter().filter(newText);
                }
            }
        };
        handler.postDelayed(runnable, 500);
        return false;
    }

    /**
     * Handles a tap on a doctor at a given center; the drawable may be null, and every branch ends
     * in a dialog or in the server request.
     */
    private void selectDoctor(
            final long doctorId,
            final long centerId,
            final Drawable doctorImage) {
        // Looked up in the local doctor store only for its id and its display name in the dialogs.
        final Doctor selectedDoctor = DoctorsDS.getInstance().findById(doctorId);

        // Doctors of a RiWitness center require the conjoint info to be filled
        // in first; the selection is retried once the dialog is confirmed.
        if (!WistimApp.profile.isProfileWiReady()) {
            // The check waits for the server answer on the calling thread, because the helper
            // below calls get on the future.
            boolean belongsToRiWitnessCenter = false;
            try {
                belongsToRiWitnessCenter = checkIfDoctorBelongsToRiWitnessCenter(selectedDoctor.getId());
            } catch (ExecutionException e) {
                e.printStackTrace();
                super.showGenericOperationFailedAlert();
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                super.showGenericOperationFailedAlert();
                return;
            }
            if (belongsToRiWitnessCenter) {
                FillConjointInfoDialog dialog = new FillConjointInfoDialog();
                // Confirming retries with the same arguments; if the profile is still not ready,
                // the check runs again and the dialog reappears.
                dialog.setOnOkClicked(() -> {
                    selectDoctor(doctorId, centerId, doctorImage);
                });
                dialog.show(getSupportFragmentManager(), "dialog");
                return;
            }
        }

        // Refused only when both the doctor and the center match the current pair; for example
        // current (7, center 2) and a tap on (7, center 3) goes on to confirmation. The null
        // checks come before each comparison because it unboxes the Long.
        if (doctorsAdapter.hasDoctor()
                && (doctorsAdapter.getSelectedDoctorId() != null)
                && (doctorId == doctorsAdapter.getSelectedDoctorId())
                && (doctorsAdapter.getSelectedCenterId() != null)
                && (centerId == doctorsAdapter.getSelectedCenterId())) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Sélectionnez un autre médecin")
                    .setMessage(String.format(
                            WistimApp.locale,
                            "%1$s est déjà votre médecin.",
                            selectedDoctor.getFullNameWithTitle()))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (doctorsAdapter.hasPendingDoctor()
                && (doctorsAdapter.getPendingDoctorId() != null)
                && (doctorId == doctorsAdapter.getPendingDoctorId())
                && (doctorsAdapter.getPendingCenterId() != null)
                && (centerId == doctorsAdapter.getPendingCenterId())) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("Sélectionnez un autre médecin")
                    .setMessage(String.format(
                            WistimApp.locale,
                            "Une invitation a déjà été envoyée au %1$s.",
                            selectedDoctor.getFullNameWithTitle()))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            // Neither pair matched, so ask for confirmation, showing the row's image when one was
            // passed.
            View view = View.inflate(SelectDoctorActivity.this, R.layout.confirm_select_doctor, null);
            ImageView img_doctor = view.findViewById(R.id.img_doctor);
            TextView txt_name = view.findViewById(R.id.txt_name);
            if (doctorImage != null) {
                img_doctor.setImageDrawable(doctorImage);
            }
            txt_name.setText(selectedDoctor.getFullNameWithTitle());

            new AlertDialog.Builder(SelectDoctorActivity.this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.confirm_select_doctor_title))
                    .setView(view)
                    .setPositiveButton("Oui", (dialog, which) -> {
                        final ProgressDialog progressDialog =
                                ProgressDialog.show(
                                        SelectDoctorActivity.this,
                                        getString(R.string.loading),
                                        getString(R.string.please_wait));
                        // The callbacks below run off the UI thread, so the profile and store
                        // writes happen there and the adapter and dialog updates are posted to the
                        // handler.
                        RetrofitClient.getClient()
                                .create(SelectDoctorService.class)
                                .selectDoctor(new SelectDoctorRequest(
                                        WistimApp.connection.getToken(),
                                        doctorId,
                                        centerId))
                                .thenAccept(response -> {
                                    Long selectedDoctorId =
                                            response.doctor != null
                                                    ? response.doctor.getId()
                                                    : null;
                                    Long selectedCenterId = response.selectedCenterId;
                                    // The response carries the doctor now current on the server;
                                    // if it equals the requested one the change took effect,
                                    // otherwise it is a pending invitation. For example,
                                    // requesting 12 and getting back 5 stores 12 as pending and
                                    // keeps 5 current.
                                    boolean hasPendingDoctor =
                                            !((selectedDoctorId != null) && (selectedDoctorId == doctorId));
                                    if (hasPendingDoctor) {
                                        // Just save the pending invitation doctor.
                                        WistimApp.profile.setPendingDoctorId(doctorId);
                                        WistimApp.profile.setPendingCenterId(centerId);
                                        // The pending pair is written both to the in-memory
                                        // profile and to the local profile store; the current
                                        // doctor is left as it was.
                                        ProfileDS.getInstance().updatePendingDoctorId(
                                                WistimApp.profile.getId(), doctorId);
                                        ProfileDS.getInstance().updatePendingCenterId(
                                                WistimApp.profile.getId(), centerId);
                                        handler.post(() -> {
                                            // Notify the change of UI.
                                            progressDialog.dismiss();
                                            doctorsAdapter.setPendingDoctorId(doctorId);
                                            doctorsAdapter.setPendingCenterId(centerId);
                                            doctorsAdapter.notifyDataSetChanged();
                                            new AlertDialog.Builder(SelectDoctorActivity.this)
                                                    .setTitle(R.string.select_medic)
                                                    .setMessage(R.string.info_medic_selected)
                                                    .setCancelable(false)
                                                    .setNeutralButton(R.string.ok,
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                    .show();
                                        });
                                    } else {
                                        // Clear pending doctor and change the current doctor.
                                        WistimApp.profile.setDoctor(response.doctor);
                                        // The requested center id is stored, and the pending pair
                                        // is cleared in memory and in the store so the two never
                                        // point at the same choice.
                                        WistimApp.profile.setCenterId(centerId);
                                        WistimApp.profile.setPendingDoctorId(null);
                                        WistimApp.profile.setPendingCenterId(null);
                                        ProfileDS.getInstance().updateDoctorId(
                                                WistimApp.profile.getId(), doctorId);
                                        ProfileDS.getInstance().updateCenterId(
                                                WistimApp.profile.getId(), centerId);
                                        ProfileDS.getInstance().updatePendingDoctorId(
                                                WistimApp.profile.getId(), null);
                                        ProfileDS.getInstance().updatePendingCenterId(
                                                WistimApp.profile.getId(), null);
                                        handler.post(() -> {
                                            // Notify the change of UI.
                                            progressDialog.dismiss();
                                            // The adapter is told the same values as the profile
                                            // before it redraws, so row markers match the stored
                                            // state.
                                            doctorsAdapter.setPendingDoctorId(null);
                                            doctorsAdapter.setPendingCenterId(null);
                                            doctorsAdapter.setSelectedDoctorId(doctorId);
                                            doctorsAdapter.setSelectedCenterId(centerId);
                                            doctorsAdapter.notifyDataSetChanged();
                                            new AlertDialog.Builder(SelectDoctorActivity.this)
                                                    .setTitle(R.string.select_medic)
                                                    .setMessage(getString(R.string.doctor_changed_success))
                                                    .setCancelable(false)
                                                    .setNeutralButton(R.string.ok, (d, w) -> d.dismiss())
                                                    .show();
                                        });
                                    }
                                })
                                .exceptionally(throwable -> {
                                    // Reached when the request or the success callback fails; the
                                    // dialog is closed and a generic error is shown.
                                    handler.post(() -> {
                                        Log.e(TAG, throwable.getMessage());
                                        progressDialog.dismiss();
                                        ThrowableUtils.extractServerMessageFromThrowable(throwable);
                                        new AlertDialog.Builder(SelectDoctorActivity.this)
                                                .setTitle(R.string.error)
                                                .setMessage(R.string.request_failed)
                                                .setCancelable(false)
                                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    });
                                    // Returning null completes the chain normally after the
                                    // failure has been handled.
                                    return null;
                                });
                    }).setNeutralButton("Non", null).show();
        }
    }

    /**
     * Asks the server whether the doctor belongs to a RiWitness center and waits for the answer; a
     * failed request comes out as ExecutionException.
     */
    private boolean checkIfDoctorBelongsToRiWitnessCenter(long doctorId) throws ExecutionException, InterruptedException {
        DoctorsService doctorsService =
                RetrofitClient.getClient().create(DoctorsService.class);
        RiWitnessRequest req = new RiWitnessRequest(doctorId);
        CompletableFuture<RiWitnessResponse> future = doctorsService.isDoctorRiWitness(req);
        RiWitnessResponse resp = future.get();
        return resp.isRiWitness();
    }

    private void inviteDoctor() {
        // An empty mailto address lets the user pick the recipient in their mail app; the body is
        // filled with the patient's full name and the signup URL, and a chooser lists the apps
        // that can send it.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "", null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_invitation));
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                String.format(
                        getString(R.string.body_invitation),
                        WistimApp.profile.getPatient().getFullName(),
                        getString(R.string.doctor_signup_url)));
        startActivity(Intent.createChooser(sendIntent,
                getString(R.string.invitation_app_picker_title)));
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
    }

    private void showNoDoctorsFoundInfo() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.info_doctor_not_found)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so the receiver is removed in step with its
        // registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(pushMessageReceiver, pushMessageIntentFilter);
        // The search strip takes the toolbar's color only when the background is a plain color;
        // any other drawable leaves the strip unchanged.
        Drawable backgroundDrawable = toolbar.getBackground();
        if (backgroundDrawable instanceof ColorDrawable) {
            int color =((ColorDrawable)backgroundDrawable).getColor();
            linearLayout_search.setBackgroundColor(color);
        }
    }

    private void sync() {
        // Blocks the screen with a non-cancelable progress dialog until all sync tasks have
        // settled.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.synchronization_in_progress));
        dialog.show();

        SyncronizationManager.syncAll(this).thenAccept(result -> {
            result.getAllSyncTasks()
                    .thenAccept(v -> handler.post(() -> {
                        dialog.dismiss();
                        onSyncSuccess();
                    }))
                    .exceptionally(e -> {
                        Log.e(TAG, e.getMessage());
                        // Only a failed required task counts as a failure; if just optional tasks
                        // failed, the success path still runs.
                        if (result.isAnyRequiredSyncTasksFailed()) {
                            handler.post(() -> dialog.dismiss());
                            onSyncFailed();
                        } else {
                            handler.post(() -> {
                                dialog.dismiss();
                                onSyncSuccess();
                            });
                        }
                        // Return null so the execution continues on the
                        // next function in the chain.
                        return null;
                    });
        });
    }

    /**
     * Redraws the list with the synced data, tells other screens by local broadcast, and re-arms
     * pushes to start syncs.
     */
    private void onSyncSuccess() {
        doctorsAdapter.notifyDataSetChanged();
        broadcastAppSyncComplete();
        shouldSync = true;
    }

    private void onSyncFailed() {
        // Re-arms pushes so that a later message can start another sync.
        shouldSync = true;
    }

    private void broadcastAppSyncComplete() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("ro.calmevan.wistim.ACTION_SYNC_COMPLETE");
        LocalBroadcastManager.getInstance(SelectDoctorActivity.this)
                .sendBroadcast(broadcastIntent);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View currentFocusedView = this.getCurrentFocus();
        if (currentFocusedView == null) {
            // With nothing focused, a fresh view is used so there is still a view to ask for a
            // window token.
            currentFocusedView = new View(this);
        }
        inputManager.hideSoftInputFromWindow(
                currentFocusedView.getWindowToken(),
                0);
    }
}
