/*
 * Shows three consent checkboxes (GDPR, terms of use, newsletter) with links to the conditions
 * pages, and enables Next only when GDPR and terms are both ticked. In profile creation, Next
 * hides the keyboard and asks the navigation listener to move forward. Otherwise Next opens a
 * password-change dialog. When that change succeeds, the callback built in onStart posts the three
 * checkbox states to the server, copies them into the app-wide profile on a serial background
 * executor, and shows a confirmation that pops this fragment. Results from the network future
 * reach the UI thread only through the shared Handler.
 */
package ro.calmevan.wistim.profile_ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java9.util.concurrent.CompletableFuture;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.AcceptTermsService;
import ro.calmevan.wistim.services.requests.AcceptTermsRequest;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.ChangePasswordHelper;
import ro.calmevan.wistim.utils.Clickify;
import ro.calmevan.wistim.utils.ThrowableUtils;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.wistim_main_ui.GeneralConditionsActivity;
import ro.calmevan.wistim.wistim_main_ui.ToolbarActivity;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

public class ProfileTermsOfUseFragment extends ProfileBaseFragment implements View.OnClickListener {
    private static final String                       TAG = "ProfileTermsOfUseFragme";

    @BindView(R.id.cb_newsletter)
    AppCompatCheckBox                                 cbNewsletter;
    @BindView(R.id.cb_gdpr)
    AppCompatCheckBox                                 cbGdpr;
    @BindView(R.id.confidentiality_policy)
    TextView                                          confidentialityPolicyTextView;
    @BindView(R.id.cb_terms_of_use)
    AppCompatCheckBox                                 cbTermsOfUse;
    @BindView(R.id.txt_terms_of_use)
    TextView                                          termsOfUseTextView;
    @BindView(R.id.btn_next)
    Button                                            btnNext;
    /**
     * Holds the ButterKnife binding made in onCreateView; onDestroy releases it, which nulls all
     * the bound view fields.
     */
    Unbinder                                          bind;

    private ToolbarActivity                           toolbarActivity;
    /**
     * Built in onStart and handed to ChangePasswordHelper in onClick; it runs after a successful
     * password change.
     */
    private ChangePasswordHelper.Callback             changePasswordSuccesCallback;
    /**
     * Set to true only by the password-change callback; onCreate resets it so a recreated fragment
     * starts with no pending success.
     */
    private boolean                                   changedPasswordSucces              = false;
    /**
     * Read from the arguments in onCreate; it chooses between the creation flow (navigate forward)
     * and the accept-after-password-change flow.
     */
    private boolean                                   isCreateProfile                    = false;

    /**
     * Bound to the looper of the thread that constructs the fragment, so completion code from the
     * network future can post UI work back to it.
     */
    private Handler                                   handler                            = new Handler();

    /**
     * Stores position, profile and the creation flag in the arguments so they survive recreation;
     * the keys must match those read back, as onCreate does for "isCreateProfile".
     */
    static public ProfileTermsOfUseFragment newInstance(int position, Profile profile, boolean isCreateProfile) {
        ProfileTermsOfUseFragment ptouf = new ProfileTermsOfUseFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putParcelable("profile", profile);
        args.putBoolean("isCreateProfile", isCreateProfile);
        ptouf.setArguments(args);

        return ptouf;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The toolbar title is set only when the host is a ToolbarActivity; with other hosts
        // toolbarActivity stays null and onCreateView skips the title.
        if (context instanceof ToolbarActivity) {
            this.toolbarActivity = (ToolbarActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changedPasswordSucces = false;
        // Requires the arguments bundle set by newInstance.
        this.isCreateProfile = getArguments().getBoolean("isCreateProfile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_terms_of_use, container, false);
        // Fields must be bound before initializeProfile, which reads and wires the checkboxes and
        // the button.
        this.bind = ButterKnife.bind(this, view);

        initializeProfile(mProfile);

        if (this.toolbarActivity != null) {
            this.toolbarActivity.setToolbarTitle(getString(R.string.general_conditions), 0);
        }

        btnNext.requestFocus();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The success callback first sends the consent states, and shows the confirmation only
        // after the server accepted them and the local profile was synchronized; in the creation
        // flow no dialog is shown.
        this.changePasswordSuccesCallback = () -> {
            Log.v(TAG, "change password succes");
            changedPasswordSucces = true;

            sendGdprStatusToServer()
                    .thenAccept(v -> {
                        if (!isCreateProfile && changedPasswordSucces) {
                            // The continuation may run off the main thread, so the dialog is built
                            // and shown through the handler.
                            handler.post(() -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                                        .setCancelable(false)
                                        .setTitle(R.string.change_password)
                                        .setMessage(R.string.password_changed)
                                        .setNeutralButton(R.string.ok, (dialog, which) -> {
                                            dialog.dismiss();
                                            // Lets the host activity show doctor selection if
                                            // needed, then leaves this screen by popping the back
                                            // stack.
                                            WistimActivity wa = (WistimActivity) getActivity();
                                            if (wa != null) {
                                                wa.showSelectDoctorIfNeeded();
                                            }

                                            getFragmentManager().popBackStack();
                                        });
                                builder.show();
                            });
                        }
                    })
                    .exceptionally(throwable -> {
                        Log.e(TAG, throwable.getMessage());
                        // Falls back to the generic request_failed text when no server message can
                        // be extracted.
                        String errorMessage = ThrowableUtils.extractServerMessageFromThrowable(throwable);
                        if (errorMessage.isEmpty()) {
                            errorMessage = getString(R.string.request_failed);
                        }

                        String finalErrorMessage = errorMessage;
                        handler.post(() -> {
                            // Skips the alert when the fragment is detached or the activity is
                            // closing, because there is then no window to show it in.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                AlertUtils.displayAlert(getContext(), finalErrorMessage, (dialog, which) -> {
                                    dialog.dismiss();
                                });
                            }
                        });
                        // Returning null completes the chain normally, so the failure is not
                        // rethrown.
                        return null;
                    });
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // bind is null if the view was never created.
        if (this.bind != null) {
            this.bind.unbind();
        }
    }

    @Override
    protected void updateProfile(Profile profile) {
        profile.setAcceptedGdpr(this.cbGdpr.isChecked());
        profile.setAcceptedTermsAndConditions(this.cbTermsOfUse.isChecked());
        profile.setAcceptedNewsletter(this.cbNewsletter.isChecked());
    }

    @Override
    protected void initializeProfile(Profile profile) {
        cbGdpr.setChecked(profile.getAcceptedGdpr());
        cbTermsOfUse.setChecked(profile.getAcceptedTermsAndConditions());
        cbNewsletter.setChecked(profile.getAcceptedNewsletter());

        // Next is re-evaluated whenever either required box changes; the newsletter box gets no
        // listener because it does not affect validity.
        cbTermsOfUse.setOnCheckedChangeListener((buttonView, isChecked) ->
                this.btnNext.setEnabled(validateInput())
        );

        cbGdpr.setOnCheckedChangeListener((buttonView, isChecked) ->
                this.btnNext.setEnabled(validateInput())
        );

        String termsOfUse = getContext().getString(R.string.terms_of_use_link);
        // Tapping the terms link opens GeneralConditionsActivity with the terms path in the "link"
        // extra.
        Clickify.on(termsOfUseTextView, termsOfUse, () -> {
            Intent intent = new Intent(getContext(), GeneralConditionsActivity.class);
            intent.putExtra("link","/cgu/cgupatiente?language=");
            getContext().startActivity(intent);
        });

        // The same local is reused for the confidentiality policy link, which opens the GDPR path.
        termsOfUse = getContext().getString(R.string.confidentiality_policy_link);
        Clickify.on(confidentialityPolicyTextView, termsOfUse, () -> {
            Intent intent = new Intent(getContext(), GeneralConditionsActivity.class);
            intent.putExtra("link","/cgu/rgpd?language=");
            getContext().startActivity(intent);
        });

        this.btnNext.setTypeface(Utils.getFontOpenSans(getContext()));
        this.btnNext.setOnClickListener(this);
        // Only ACTION_UP is consumed and turned into one click; down and move events return false,
        // so the default handling, including the pressed state, still runs.
        this.btnNext.setOnTouchListener((v, motionEvent) -> {
            if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                v.performClick();
                return true;
            }
            return false;
        });

        // Sets the initial enabled state here, because the setChecked calls above ran before the
        // listeners were attached and fired nothing.
        this.btnNext.setEnabled(validateInput());
        this.initialized = true;
    }

    @Override
    protected boolean validateInput() {
        // The newsletter is optional; only GDPR and terms gate Next.
        return this.cbGdpr.isChecked() && this.cbTermsOfUse.isChecked();
    }

    void hideKeyboardAndNavigateForwardIfValidInput() {
        // Needs an attached activity and a created view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // Navigates only when the input is valid and a listener is set; otherwise it only hides
        // the keyboard.
        if (validateInput()) {
            if (this.mNavigationListener != null) {
                this.mNavigationListener.onNavigateForward(this.mPosition);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (this.isCreateProfile) {
            this.hideKeyboardAndNavigateForwardIfValidInput();
        } else {
            if (this.validateInput()) {
                // The helper gets the shared handler and the callback built in onStart, so onStart
                // must have run before a click arrives.
                ChangePasswordHelper changePasswordHelper = new ChangePasswordHelper(handler, getContext(), changePasswordSuccesCallback);
                changePasswordHelper.setShowCancelButton(true);
                changePasswordHelper.setDialogTitle(getString(R.string.password_expired));
                changePasswordHelper.changePassword();
            }
        }
    }

    private CompletableFuture<Void> sendGdprStatusToServer() {
        // The states are captured on the calling thread before the request, so later checkbox
        // changes or unbinding do not affect what is sent or stored.
        final boolean isGdprChecked = this.cbGdpr.isChecked();
        final boolean isNewsletterChecked = this.cbNewsletter.isChecked();
        final boolean isTermsOfUseChecked = this.cbTermsOfUse.isChecked();

        AcceptTermsService acceptTermsService = RetrofitClient.getClient().create(AcceptTermsService.class);

        // The request carries the connection token, followed by the terms, newsletter and GDPR
        // flags in that order.
        return acceptTermsService.acceptTerms(new AcceptTermsRequest(
                WistimApp.connection.getToken(),
                isTermsOfUseChecked,
                isNewsletterChecked,
                isGdprChecked))
        .thenCompose(responseBody -> {
            // After the server responds, the app-wide profile is updated and synchronized on
            // AsyncTask's serial executor, one task at a time. The returned future completes only
            // after the sync finishes, and a failure at either stage reaches the caller's
            // exceptionally.
            return CompletableFuture.runAsync(() -> {
                WistimApp.profile.setAcceptedGdpr(isGdprChecked);
                WistimApp.profile.setAcceptedTermsAndConditions(isTermsOfUseChecked);
                WistimApp.profile.setAcceptedNewsletter(isNewsletterChecked);
                ProfileDS.getInstance().synchronizeProfile(WistimApp.profile);
            }, AsyncTask.SERIAL_EXECUTOR);
        });
    }
}
