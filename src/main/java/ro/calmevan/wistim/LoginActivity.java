/*
 * Checks the e-mail and password fields, sends the e-mail with the MD5 of the password to the
 * login service, and turns the reply into a Connection. The session is then stored and synced, and
 * the main screen is opened. The progressDialog field is shared along that chain: login creates
 * it, and whichever step ends the attempt dismisses it. That step is the login failure handler,
 * the failed-sync alert, or openWistim, so onLoggedIn and openWistim must only run after login has
 * shown the dialog. The forgot-password path is separate and uses its own local dialog.
 */
package ro.calmevan.wistim;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.Connection;
import ro.calmevan.wistim.data_sets.ConnectionDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.ForgotPasswordService;
import ro.calmevan.wistim.services.LoginService;
import ro.calmevan.wistim.services.requests.ForgotPasswordRequest;
import ro.calmevan.wistim.services.requests.LoginRequest;
import ro.calmevan.wistim.use_cases.SetSessionLanguageUseCase;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.Security;
import ro.calmevan.wistim.utils.ThrowableUtils;
import ro.calmevan.wistim.utils.UCompletableFuture;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

/**
 * Logs the patient in with e-mail and password, keeps the session through ConnectionDS (with the
 * keep-login choice that SplashScreenActivity reads at the next start), syncs, then opens the
 * main screen.
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";

    private EditText edEmail;
    private EditText edPassword;
    private CheckBox cbKeepLogin;
    /**
     * Set in login and reused by onLoggedIn and openWistim, which change its message and dismiss
     * it without creating one.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        edEmail = findViewById(R.id.ed_email);
        edPassword = findViewById(R.id.ed_password);
        cbKeepLogin = findViewById(R.id.cb_keep_login);
        Button btnLogin = findViewById(R.id.btn_login);
        TextView txtForgotPassword = findViewById(R.id.txt_forgotPassword);

        btnLogin.setTypeface(Utils.getFontOpenSans(this));
        btnLogin.setOnClickListener(v -> login());
        txtForgotPassword.setOnClickListener(v -> forgotPassword());
    }

    private void login() {
        // The e-mail is trimmed but the password is not, so leading or trailing spaces are part of
        // what is hashed.
        String email = edEmail.getText().toString().trim();
        String password = edPassword.getText().toString();
        if (TextUtils.isEmpty(email)) {
            edEmail.setError(getString(R.string.email_required));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            edPassword.setError(getString(R.string.password_required));
            return;
        }

        // The server only ever sees the MD5 of the password, which is also what the connection keeps.
        String secret = Security.getMD5(password);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays until one of the handlers below dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        // On success, the sid from the reply, with the e-mail and the hashed password, builds the
        // Connection passed to onLoggedIn.
        UCompletableFuture
                .onMainThread(RetrofitClient.getClient()
                        .create(LoginService.class)
                        .login(new LoginRequest(email, secret)))
                .thenAccept(response -> onLoggedIn(Connection.newConnection(email, secret, response.getSid())))
                .exceptionally(e -> {
                    Log.e(TAG, "Login failed", e);
                    progressDialog.dismiss();
                    // The message is the one the server put in the failure; OK only closes the
                    // alert, so the filled form stays for another try.
                    AlertUtils.displayAlert(this, ThrowableUtils.extractServerMessageFromThrowable(e),
                            (dialog, which) -> dialog.dismiss());
                    return null;
                });
    }

    /**
     * Stores the session, tells the server the session language and syncs; the main screen opens
     * unless a required sync step failed, as at the splash screen.
     */
    private void onLoggedIn(Connection connection) {
        // The checkbox is read at the moment the login succeeds, so changing it while the request
        // is running still counts.
        connection.setKeepLogin(cbKeepLogin.isChecked());
        ConnectionDS.getInstance().connect(connection);
        WistimApp.connection = connection;

        // The result of this call is not used; the sync below starts as soon as it returns.
        new SetSessionLanguageUseCase(getApplicationContext()).call(new SetSessionLanguageUseCase.Args(connection.getToken()));

        progressDialog.setMessage(getString(R.string.synchronization_in_progress));
        // There are two stages: syncAll yields a result whose tasks are then awaited together, and
        // any task failing lands in exceptionally. Only a failed required step stops here; if only
        // an optional step fails, isAnyRequiredSyncTasksFailed is false and the main screen still
        // opens.
        SyncronizationManager.syncAll(this, connection.getToken(), connection.getId())
                .thenAccept(res -> UCompletableFuture.onMainThread(res.getAllSyncTasks())
                        .thenAccept(r -> openWistim(connection))
                        .exceptionally(throwable -> {
                            if (res.isAnyRequiredSyncTasksFailed()) {
                                res.printRequiredFailedStepsLog();
                                // The user stays on the login screen, while the connection stored
                                // by connect above remains in place.
                                progressDialog.dismiss();
                                AlertUtils.displayAlert(this, R.string.synchronization_failed, (dialog, which) -> dialog.dismiss());
                            }
                            else {
                                openWistim(connection);
                            }
                            return null;
                        }));
    }

    private void openWistim(Connection connection) {
        progressDialog.dismiss();
        WistimApp.profile = ProfileDS.getInstance().findByEmail(connection.getEmail());

        Intent intent = new Intent(this, WistimActivity.class);
        Bundle bundle = new Bundle();
        // Passed as a Parcelable under the key "connexion"; a reader must use this exact spelling.
        bundle.putParcelable("connexion", connection);
        intent.putExtras(bundle);
        startActivity(intent);

        // Back from the main screen leaves the app instead of returning to the login screens.
        if (WistimApp.connectionActivity != null) {
            WistimApp.connectionActivity.finish();
        }
        finish();
    }

    private void forgotPassword() {
        String email = edEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            edEmail.setError(getString(R.string.email_required));
            return;
        }
        // A local dialog, separate from progressDialog, so a reset request does not overwrite the
        // field that the login chain dismisses.
        ProgressDialog resetDialog = new ProgressDialog(this);
        resetDialog.setCancelable(false);
        resetDialog.setMessage(getString(R.string.resetting_password));
        resetDialog.show();

        // Only the e-mail is sent and the reply body is not read; success shows a fixed message.
        UCompletableFuture
                .onMainThread(RetrofitClient.getClient()
                        .create(ForgotPasswordService.class)
                        .forgotPassword(new ForgotPasswordRequest(email)))
                .thenAccept(responseBody -> {
                    resetDialog.dismiss();
                    new AlertDialog.Builder(this).setTitle(R.string.success)
                            .setMessage(R.string.password_reset_success_message)
                            .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
                })
                .exceptionally(e -> {
                    // Dismissed before the alert in both branches, so the screen never keeps a
                    // spinner after the reply.
                    resetDialog.dismiss();
                    new AlertDialog.Builder(this).setTitle(R.string.error)
                            .setMessage(ThrowableUtils.extractServerMessageFromThrowable(e))
                            .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss()).show();
                    return null;
                });
    }
}
