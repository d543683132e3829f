/*
 * Runs the change-password flow in dialogs. A form takes the current password and the new one
 * twice and validates them locally, then MD5 hashes of both are sent with the connection token. On
 * success, the new hash is stored as the connection secret and saved through ConnectionDS. A
 * forgot-password button, shown only when Cancel is hidden, asks the server to reset the password
 * for the profile's email. Network results may complete on other threads, so dialog work after
 * each call is posted through the Handler given to the constructor. setDialogTitle and
 * setShowCancelButton take effect only if called before changePassword().
 */
package ro.calmevan.wistim.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.util.Strings;
import com.google.android.material.textfield.TextInputEditText;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_sets.ConnectionDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.ChangePasswordService;
import ro.calmevan.wistim.services.ForgotPasswordService;
import ro.calmevan.wistim.services.requests.ChangePasswordVerificationRequest;
import ro.calmevan.wistim.services.requests.ForgotPasswordRequest;

public class ChangePasswordHelper {

    /**
     * Called on the UI handler once the new secret has been saved locally.
     */
    public interface Callback {
        void onPasswordChangedSuccesfully();
    }

    /**
     * This flag also controls the forgot-password button, which is visible exactly when there is
     * no Cancel button.
     */
    private boolean showCancelButton = true;

    /**
     * Handler used to bring every post-network dialog update and the callback onto its thread.
     */
    private Handler uiHandler;

    private Context context;

    private String dialogTitle;

    private Button forgotPasswordButton;

    private Callback callback;

    /**
     * It is looked up on each tap of Change and stays null until the first tap, so showError and
     * hideError do nothing before then.
     */
    private TextView errorTextView;


    /**
     * callback may be null; on success the flow then just closes the progress dialog.
     */
    public ChangePasswordHelper(Handler uiHandler,Context context,Callback callback) {
        this.context = context;
        this.uiHandler = uiHandler;
        this.callback = callback;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setShowCancelButton(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    /**
     * The form dialog is not cancelable, so the only ways to close it are a valid submission or
     * the optional Cancel button.
     */
    public void changePassword() {
        AlertDialog.Builder builder = new  AlertDialog.Builder(this.context)
                .setCancelable(false)
                .setTitle(Strings.isEmptyOrWhitespace(this.dialogTitle) ? this.context.getString(R.string.change_password) : this.dialogTitle)
                .setView(R.layout.change_password)
                .setPositiveButton(R.string.change,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        //No-op. Will be overriden in shown event
                    }
                });
        if(this.showCancelButton) {
            // Before dismissing, this finds whichever password field has focus and hides the
            // keyboard from it, so the keyboard does not stay open after the dialog closes.
            builder.setNeutralButton(R.string.cancel,(dialog,which) -> {
                InputMethodManager inputMethodManager=(InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager.isActive()){
                    View focusedView = ((AlertDialog)dialog).findViewById(R.id.ed_currentPassword);
                    TextInputEditText editText = ((AlertDialog)dialog).findViewById(R.id.ed_newPassword);
                    // The fields are checked in this order: new, confirmation, then current;
                    // focusedView ends as null when none of them has focus.
                    if(editText != null && editText.hasFocus()) {
                        focusedView = editText;
                    } else {
                        editText = ((AlertDialog)dialog).findViewById(R.id.ed_newPasswordConfirm);
                        if(editText != null && editText.hasFocus()) {
                            focusedView = editText;
                        } else {
                            editText = ((AlertDialog)dialog).findViewById(R.id.ed_currentPassword);
                            if(editText != null && editText.hasFocus()) {
                                focusedView = editText;
                            } else {
                                focusedView = null;
                            }
                        }
                    }
                    if(focusedView != null) {
                        focusedView.clearFocus();
                        inputMethodManager.hideSoftInputFromWindow(focusedView .getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                dialog.dismiss();
            });
        }
        AlertDialog alertDialog = builder.create();
        // Views inside the dialog exist only after it is shown, so the buttons and fields are
        // wired here.
        alertDialog.setOnShowListener(dialogInterface -> {
            AlertDialog dialog = ((AlertDialog)dialogInterface);
            this.forgotPasswordButton = dialog.findViewById(R.id.forgot_password_button_rgpd);
            this.forgotPasswordButton.setOnClickListener(view -> {
                this.forgotPassword();
            });
            this.forgotPasswordButton.setVisibility(this.showCancelButton ? View.GONE : View.VISIBLE);
            // Replacing the positive button's listener after show bypasses the default
            // auto-dismiss, so the form stays open while the input is invalid.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> {
                // Stored on the instance so showError and hideError can reach the error label.
                this.errorTextView = dialog.findViewById(R.id.change_password_error_textview);
                TextInputEditText editText = dialog.findViewById(R.id.ed_currentPassword);
                TextInputEditText editText2 = dialog.findViewById(R.id.ed_newPassword);
                TextInputEditText editText3 = dialog.findViewById(R.id.ed_newPasswordConfirm);
                editText.setTypeface(Utils.getFontOpenSans(this.context));
                editText2.setTypeface(Utils.getFontOpenSans(this.context));
                editText3.setTypeface(Utils.getFontOpenSans(this.context));
                String currentPassword_str = editText.getText().toString();
                String newPassword_str = editText2.getText().toString();
                String newPasswordConfirm_str = editText3.getText().toString();
                Security.getMD5(currentPassword_str);

                // This becomes false when either check fails; the dialog then stays open showing
                // one error.
                boolean found = true;
                // The confirmation is compared only when the new password passes
                // Security.isPasswordValid, so at most one error is shown at a time.
                if(!Security.isPasswordValid(newPassword_str)) {
                    this.showError(this.context.getString(R.string.password_invalid_criteria));
                    editText.requestFocus();
                    found = false;
                } else {
                    this.hideError();

                    // The match is exact and case-sensitive, so "abc1" and "ABC1" count as
                    // different.
                    if (!newPasswordConfirm_str.equals(newPassword_str)) {
                        this.showError(this.context.getString(R.string.pass_confirmation_not_matching));
                        editText3.requestFocus();
                        found = false;
                    } else {
                        this.hideError();
                    }
                }

                // When the input is valid, the keyboard is hidden from the focused field, the form
                // closes, and the plain passwords go to the private method, which hashes them.
                if(found) {
                    View focusedView;
                    if (editText.hasFocus()) {
                        focusedView = editText;
                    } else if (editText2.hasFocus()) {
                        focusedView = editText2;
                    } else if (editText3.hasFocus()) {
                        focusedView = editText3;
                    } else {
                        focusedView = null;
                    }
                    InputMethodManager inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager.isActive() && focusedView != null) {
                        focusedView.clearFocus();
                        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    dialog.dismiss();
                    // The new password comes first and the old one second, matching the private
                    // method's parameter order.
                    this.changePassword(newPassword_str,currentPassword_str);
                }
            });
        });
        alertDialog.show();
    }

     /**
      * Hashes both passwords, shows a progress dialog that cannot be cancelled, and calls the
      * verification endpoint. The local save runs through runAsync on a background thread before
      * the UI updates. Any failure, including one in the save step, reaches exceptionally, because
      * thenCompose passes on the composed future's failure.
      */
     private void changePassword(String password, String oldPassword) {
        String newPasswordHash = Security.getMD5(password);
        String oldPasswordHash = Security.getMD5(oldPassword);
        ProgressDialog progressDialog = new ProgressDialog(this.context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(this.context.getString(R.string.changing_password));
        progressDialog.show();
        CompletableFuture<ResponseBody> webServiceCall = RetrofitClient.getClient().create(ChangePasswordService.class)
                .changePasswordWithVerification(
                        new ChangePasswordVerificationRequest(WistimApp.connection.getToken(),oldPasswordHash,newPasswordHash));
        webServiceCall.thenCompose(resultBody -> {
            return CompletableFuture.runAsync(() -> {
                        // The in-memory connection is updated first, then persisted through
                        // ConnectionDS.
                        WistimApp.connection.setSecret(newPasswordHash);
                        ConnectionDS.getInstance().update(WistimApp.connection);
                        // The progress dialog dismissal and the callback are posted to the UI
                        // handler because this code runs on the async executor's thread.
                        this.uiHandler.post(() -> {
                            progressDialog.dismiss();
                            if(this.callback != null) {
                                this.callback.onPasswordChangedSuccesfully();
                            }
                        });
                    });
        }).exceptionally(ex -> {
            // Every failure shows the same generic message; unlike forgotPassword, this path never
            // displays the server's text.
            this.uiHandler.post(() -> {
                progressDialog.dismiss();
                new AlertDialog.Builder(this.context)
                        .setCancelable(false)
                        .setTitle(R.string.change_password)
                        .setMessage(R.string.error_changing_password)
                        .setNeutralButton(R.string.ok, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .show();
            });
            // Returning null completes the chain normally, so the failure is not rethrown.
            return null;
        });
    }

    /**
     * Requests a reset for the email stored on the current profile, then reports success or the
     * server's error message in a dialog that is not cancelable.
     */
    private void forgotPassword() {
        String emailAdress = ProfileDS.getInstance().getProfileWithPerson().getPatient().getEmail();
        ProgressDialog progressDialog = new ProgressDialog(this.context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(this.context.getString(R.string.resetting_password));
        progressDialog.show();
        CompletableFuture<ResponseBody> webServiceCall= RetrofitClient.getClient()
                .create(ForgotPasswordService.class)
                .forgotPassword(new ForgotPasswordRequest(emailAdress));
        // whenComplete runs for both outcomes; isCompletedExceptionally on the original call tells
        // them apart, and exception holds the cause in the failure case.
        webServiceCall.whenComplete((resultBody,exception) -> {
            if (!webServiceCall.isCompletedExceptionally()) {
                this.uiHandler.post(() -> {
                        progressDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                        builder.setCancelable(false);
                        builder.setTitle(this.context.getString(R.string.success));
                        builder.setMessage(this.context.getString(R.string.password_reset));
                        builder.setPositiveButton("OK",(dialog,which) -> {
                            dialog.dismiss();
                        });
                        builder.show();
                    });
            } else {
                this.uiHandler.post(() -> {
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                    builder.setCancelable(false);
                    builder.setTitle(this.context.getString(R.string.error));
                    // The message shown is whatever ThrowableUtils extracts from the failure.
                    builder.setMessage(ThrowableUtils.extractServerMessageFromThrowable(exception));
                    builder.setPositiveButton("OK",(dialog,which) -> {
                        dialog.dismiss();
                    });
                    builder.show();
                });
            }
        });
    }

    /**
     * This does nothing until the first Change tap has looked up errorTextView.
     */
    private void showError(String text) {
        if(this.errorTextView != null) {
            this.errorTextView.setText(text);
            this.errorTextView.setVisibility(View.VISIBLE);
        }
    }

    private void hideError() {
        if(this.errorTextView != null) {
           // GONE rather than INVISIBLE, so the label gives its space back to the form.
           this.errorTextView.setVisibility(View.GONE);
        }
    }
}
