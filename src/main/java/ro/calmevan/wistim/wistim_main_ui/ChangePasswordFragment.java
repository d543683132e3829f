/*
 * Runs a screen where the user changes their password by typing the current password, a new one
 * and a confirmation. onValidateClick checks the fields locally, then sends the session token and
 * MD5 digests of both passwords through ChangePasswordService. On success it pops the back stack;
 * on any failure it shows a single invalid-password error. Back presses are intercepted, and the
 * server is asked whether a change is still required before the screen is allowed to close. A
 * forgot-password link sends a reset request for the stored email and reports the result in a
 * dialog. Views are bound in onViewCreated and released in onDestroy, and the shared progress
 * dialog exists only after onCreateView.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.ChangePasswordService;
import ro.calmevan.wistim.services.ForgotPasswordService;
import ro.calmevan.wistim.services.requests.ChangePasswordVerificationRequest;
import ro.calmevan.wistim.services.requests.ForgotPasswordRequest;
import ro.calmevan.wistim.services.requests.IsPasswordChangeRequiredRequest;
import ro.calmevan.wistim.services.responses.IsPasswordChangeRequiredResponse;
import ro.calmevan.wistim.utils.Security;
import ro.calmevan.wistim.utils.ThrowableUtils;
import ro.calmevan.wistim.utils.UCompletableFuture;

public class ChangePasswordFragment extends Fragment {

    /**
     * These bound views are assigned by ButterKnife.bind in onViewCreated and set back to null by
     * unbind, so they are usable only between those two points.
     */
    @BindView(R.id.ti_current_password)
    TextInputLayout currentPasswordLayout;
    @BindView(R.id.ed_current_password)
    TextInputEditText currentPasswordEdit;
    @BindView(R.id.ti_new_password)
    TextInputLayout newPasswordLayout;
    @BindView(R.id.ed_new_password)
    TextInputEditText newPasswordEdit;
    @BindView(R.id.ti_new_password_confirmation)
    TextInputLayout newPasswordConfirmationLayout;
    @BindView(R.id.ed_new_password_confirmation)
    TextInputEditText newPasswordConfirmationEdit;
    @BindView(R.id.error_message)
    TextView errorMessageView;

    /**
     * Holds the binding returned in onViewCreated; onDestroy calls unbind on it, so the view must
     * have been created before the fragment is destroyed.
     */
    private Unbinder unbinder;
    /**
     * Built once in the constructor and shared by the back-press check and the change request.
     */
    private ChangePasswordService changePasswordService;
    /**
     * Created in onCreateView and used only through showLoading and hideLoading; onForgotPassword
     * uses its own local dialog instead.
     */
    private ProgressDialog progressDialog;
    private OnBackPressedCallback onBackPressedCallback;

    public ChangePasswordFragment() {
        changePasswordService = RetrofitClient.getClient().create(ChangePasswordService.class);
    }

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is enabled from the start, so back never gets default handling while it is
        // registered; the screen closes only through the popBackStack call inside it.
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                IsPasswordChangeRequiredRequest request = new IsPasswordChangeRequiredRequest(
                        WistimApp.connection.getToken()
                );
                // Asks the server whether a change is required, turns the response into a boolean,
                // then either warns the user or leaves the screen.
                UCompletableFuture
                        .onMainThread(changePasswordService.isPasswordChangeRequired(request))
                        .thenApply(IsPasswordChangeRequiredResponse::isPasswordChangeRequired)
                        .thenAccept(isRequired -> {
                            // true keeps the user here with a toast; false pops this fragment off
                            // the back stack.
                            if (isRequired) {
                                Toast
                                        .makeText(
                                                requireContext(), R.string.password_change_is_required,
                                                Toast.LENGTH_SHORT
                                        )
                                        .show();
                            } else {
                                requireActivity().getSupportFragmentManager().popBackStack();
                            }
                        })
                        .exceptionally(e -> {
                            // On failure, stay on this screen as if a change were required
                            Toast
                                    .makeText(
                                            requireContext(), R.string.password_change_is_required,
                                            Toast.LENGTH_SHORT
                                    )
                                    .show();
                            // exceptionally must return a value for the chain, and null is enough
                            // because nothing reads the result.
                            return null;
                        });
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the bound fields and detaches both click listeners; a second unbind on the same
        // binding throws IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is a WistimActivity; any other host throws ClassCastException
        // here.
        final WistimActivity activity = (WistimActivity) requireActivity();
        activity.setToolbarTitle(R.string.app_name, R.drawable.ic_user_transparent);
        // The up arrow is hidden while this screen shows, and onDestroyView turns it back on.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the user cannot dismiss it while a change request is in flight.
        progressDialog.setCancelable(false);
        return inflater.inflate(R.layout.change_password_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        // Registering with the view lifecycle owner removes the callback when the view is
        // destroyed and adds it again each time the view is recreated.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                onBackPressedCallback
        );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ((WistimActivity) requireActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Closes the dialog so it does not stay open after the view has gone.
        progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        onBackPressedCallback.setEnabled(true);
    }

    @OnClick(R.id.txt_forgotPassword)
    protected void onForgotPassword() {
        String email = WistimApp.connection.getEmail();
        // With no stored email the tap does nothing: no dialog is shown and no request is sent.
        if (TextUtils.isEmpty(email)) {
            return;
        }
        // This local dialog shadows the field, so showLoading and hideLoading never touch it.
        ProgressDialog progressDialog = new ProgressDialog(requireContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.resetting_password));
        progressDialog.show();

        ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest(email);
        UCompletableFuture
                .onMainThread(
                        RetrofitClient.getClient()
                                .create(ForgotPasswordService.class)
                                .forgotPassword(forgotPasswordRequest)
                )
                .thenAccept(responseBody -> {
                    // The dialog is dismissed in both the success and the failure branch before
                    // the result dialog is shown.
                    progressDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.success);
                    builder.setMessage(R.string.password_reset_success_message);
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    builder.show();
                })
                .exceptionally(e -> {
                    progressDialog.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.error);
                    // The error dialog shows the message taken from the throwable by
                    // ThrowableUtils rather than a fixed string.
                    builder.setMessage(ThrowableUtils.extractServerMessageFromThrowable(e));
                    builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
                    builder.show();
                    return null;
                });
    }

    @OnClick(R.id.button)
    public void onValidateClick() {
        clearErrorMessage();
        // getText can return null, so each field falls back to an empty string.
        String currentPassword = currentPasswordEdit.getText() != null
                ? currentPasswordEdit.getText().toString()
                : "";
        String newPassword = newPasswordEdit.getText() != null
                ? newPasswordEdit.getText().toString()
                : "";
        String newPasswordConfirmation = newPasswordConfirmationEdit.getText() != null
                ? newPasswordConfirmationEdit.getText().toString()
                : "";

        // Validation has two stages, and the second runs only if both required fields are filled.
        // For example, an empty current password with a new password of "abc" shows only the
        // current-password-required message, and "abc" is never checked against the criteria.
        boolean isValid = true;
        if (currentPassword.isEmpty()) {
            addErrorMessage(getString(R.string.current_password_required));
            isValid = false;
        }
        if (newPassword.isEmpty()) {
            addErrorMessage(getString(R.string.new_password_required));
            isValid = false;
        }

        if (!isValid) {
            return;
        }

        // The criteria check and the confirmation check both run, so both messages can appear at
        // once.
        if (!Security.isPasswordValid(newPassword)) {
            addErrorMessage(getString(R.string.password_invalid_criteria));
            isValid = false;
        }

        if (!newPasswordConfirmation.equals(newPassword)) {
            addErrorMessage(getString(R.string.pass_confirmation_not_matching));
            isValid = false;
        }

        if (!isValid) {
            return;
        }

        showLoading();
        // Both passwords are sent as Security.getMD5 digests, along with the token from
        // WistimApp.connection.
        ChangePasswordVerificationRequest request = new ChangePasswordVerificationRequest(
                WistimApp.connection.getToken(),
                Security.getMD5(currentPassword),
                Security.getMD5(newPassword)
        );

        UCompletableFuture
                .onMainThread(changePasswordService.changePasswordWithVerification(request))
                .thenAccept(responseBody -> {
                    hideLoading();

                    requireActivity()
                            .getSupportFragmentManager()
                            .popBackStack();
                })
                .exceptionally(e -> {
                    // Any failure, whether from the network or the server, is reported as an
                    // invalid password.
                    hideLoading();
                    // Clearing first replaces any earlier validation text instead of adding to it.
                    clearErrorMessage();
                    addErrorMessage(getString(R.string.password_invalid));
                    return null;
                });
    }

    /**
     * Adds each message on its own line. For example, an empty view followed by "A" shows "A", and
     * adding "B" then shows "A\nB".
     */
    private void addErrorMessage(CharSequence message) {
        CharSequence currentContent = errorMessageView.getText();
        if (currentContent.length() == 0) {
            errorMessageView.setText(message);
        } else {
            errorMessageView.setText(String.format("%s\n%s", currentContent, message));
        }
    }

    private void clearErrorMessage() {
        errorMessageView.setText("");
    }

    private void showLoading() {
        progressDialog.show();
    }

    private void hideLoading() {
        progressDialog.dismiss();
    }
}
