/*
 * Shows a splash screen for about three seconds while it decides where the app goes next. onCreate
 * shows the version, clears the launcher badge, starts the timer and loads the last active
 * connection. With a kept login it either synchronises (online) or marks the app ready to open
 * (offline). The timer's onFinish, onResume and the sync callbacks can all reach openWistim, whose
 * openAppRequested flag lets it start the main screen only once. Without a kept login the timer's
 * end opens ConnectionActivity instead.
 */
package ro.calmevan.wistim;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_model.Connection;
import ro.calmevan.wistim.data_sets.ConnectionDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.services.requests.GenericRequest;
import ro.calmevan.wistim.use_cases.SetSessionLanguageUseCase;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.wistim_main_ui.WistimActivity;

public class SplashScreenActivity extends BaseActivity
{
    private static final String TAG = "LoginActivity";

    /**
     * Set true only when a kept-login connection exists; while false, the timer's end always leads
     * to ConnectionActivity.
     */
    private boolean skipLogin = false;
    /**
     * Together with shouldOpenApp this lets onResume and the timer open the main screen; it stays
     * false during an online sync, so in that case only the sync callbacks can open the app.
     */
    private boolean splashScreenCanBeClosed = false;

    public static final int SPLASH_TIME = 3000; // This is 3 seconds

    private GenericRequest genericRequest;

    @BindView(R.id.ll_progress)
    LinearLayout progressLayout;

    @BindView(R.id.txt_progress_message)
    TextView progressMessage;

    @BindView(R.id.progress)
    ProgressBar progressBar;

    private boolean counterFinished;

    private SplashTimeCounter mCountDownTimer;

    private Connection connectionInstance;
    /**
     * True only on the offline kept-login path, which onResume checks before opening the main
     * screen.
     */
    private boolean shouldOpenApp = false;
    /**
     * Guards openWistim so the several paths that call it start WistimActivity and call finish()
     * only once.
     */
    private boolean openAppRequested = false;
    /**
     * Stops the timer from starting the main screen while the activity is not in the foreground;
     * onResume handles that case once the activity comes back.
     */
    private boolean isPaused = false;

    /**
     * Created during construction on the main thread, so callbacks posted here run on the main
     * thread even when the sync futures complete elsewhere.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splashscreen);

        ButterKnife.bind(this);

        this.progressMessage.setTypeface(Utils.getFontOpenSans(this));
        this.progressMessage.setText("");

        Context context = getApplicationContext();

        this.displayVersion();

        // The launcher badge and the stored BadgeCount are both reset to zero so they agree;
        // apply() writes the preference asynchronously.
        ShortcutBadger.removeCount(context);

        SharedPreferences prefs = context.getSharedPreferences("WistimPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("BadgeCount", 0);

        editor.apply();

        counterFinished = false;
        // With 3000 ms and a 100 ms interval, onTick does nothing and onFinish runs once after
        // about three seconds.
        mCountDownTimer = new SplashTimeCounter(SPLASH_TIME, 100);
        mCountDownTimer.start();

        connectionInstance = ConnectionDS.getInstance().getLastActiveConnection();
        // A null connection leaves every flag false, so only the timer acts and it opens
        // ConnectionActivity.
        if(connectionInstance != null) {
            //we have current connection
            if(connectionInstance.isKeepLogin()) {
                //reconnect
                skipLogin = true;
                Date current = new Date();
                // The connect time is set to now and stored before any network work, so the record
                // reflects this reconnect even when offline.
                connectionInstance.setTimeConnect(current.getTime());
                ConnectionDS.getInstance().update(connectionInstance);
                if (Utils.isOnline(this)) {
                    // The connection must be published globally first because setSessionLanguage
                    // reads its token from WistimApp.connection.
                    WistimApp.connection = connectionInstance;
                    setSessionLanguage();
                    synchronize(connectionInstance.getToken(), connectionInstance.getId());
                }
                else {
                    // Offline there is no sync; onResume, which runs right after onCreate, sees
                    // both flags true and opens the main screen without waiting for the timer.
                    shouldOpenApp = true;
                    splashScreenCanBeClosed = true;
                }
            }
            else {
                // Keep-login is off, so skipLogin stays false and the timer opens
                // ConnectionActivity; onResume does not open the main screen because shouldOpenApp
                // is false.
                shouldOpenApp = false;
                splashScreenCanBeClosed = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps onFinish from starting another activity after this one has been
        // destroyed.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // On the offline path this opens the main screen as soon as the activity resumes,
        // including a resume after a pause that made the timer skip it.
        if (this.splashScreenCanBeClosed && shouldOpenApp) {
            this.openWistim();
        }
    }

    private void setSessionLanguage() {
        (new SetSessionLanguageUseCase(getApplicationContext())).call(new SetSessionLanguageUseCase.Args(WistimApp.connection.getToken()));
    }

    /**
     * Shows the package's versionName, for example "Version 2.0 (distrib.mobi)" when the installer
     * check did not mark a store install; if the package lookup fails or the layout has no
     * txt_version view, nothing is shown.
     */
    private void displayVersion() {
        TextView txtVersion = (TextView)this.findViewById(R.id.txt_version);
        String version = null;

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
            if (!WistimApp.isStoreVersion()) {
                version += " (distrib.mobi)";
            }
        }
        catch (PackageManager.NameNotFoundException ignored) {
            ;
        }
        if (version != null && txtVersion != null) {
            txtVersion.setText("Version " + version);
            txtVersion.setTypeface(Utils.getFontOpenSans(this));
        }
    }

    /**
     * Shows the progress UI, then runs the full sync; when all tasks succeed the main screen
     * opens, and on failure it still opens unless a required task failed, in which case an alert
     * is shown whose button only dismisses it, leaving the user on the splash screen.
     */
    private void synchronize(String token, long connectionId) {
        progressBar.setVisibility(View.VISIBLE);
        progressMessage.setVisibility(View.VISIBLE);

        progressMessage.setText(R.string.synchronization_in_progress);

        SyncronizationManager.syncAll(this, token, connectionId)
                .thenAccept(res -> {
                    // The continuation runs on whichever thread completes the future, so
                    // openWistim is posted to the main-thread handler.
                    res.getAllSyncTasks().thenAccept(r -> handler.post(this::openWistim))
                            .exceptionally(throwable -> {
                                Log.e(TAG, throwable.getMessage());
                                if (res.isAnyRequiredSyncTasksFailed()) {
                                    res.printRequiredFailedStepsLog();
                                    handler.post(() -> {
                                        // Skips the dialog when the activity is already finishing.
                                        if (!isFinishing()) {
                                            AlertUtils.displayAlert(SplashScreenActivity.this, R.string.synchronization_failed, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    handler.post(SplashScreenActivity.this::openWistim);
                                }
                                // exceptionally needs a returned value; null completes the
                                // recovered future.
                                return null;
                    });
                });
    }

    public void openWistim() {
        if (openAppRequested) {
            return;
        }
        openAppRequested = true;
        Intent intent = new Intent(this, WistimActivity.class);

        Bundle bundle = new Bundle();
        // connectionInstance is non-null here, because each path that calls this method is reached
        // only with a connection; it is passed as a parcelable under "connexion" and also set
        // globally, with the profile looked up by its email.
        bundle.putParcelable("connexion", connectionInstance);
        WistimApp.connection = connectionInstance;
        WistimApp.profile = ProfileDS.getInstance().findByEmail(connectionInstance.getEmail());

        intent.putExtras(bundle);

        startActivity(intent);
        // finish() removes the splash screen so Back does not return to it.
        finish();
    }

    private class SplashTimeCounter extends CountDownTimer {
        public SplashTimeCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            SplashScreenActivity.this.counterFinished = true;
            if(!SplashScreenActivity.this.skipLogin) {
                Intent intent = new Intent(SplashScreenActivity.this, ConnectionActivity.class);
                SplashScreenActivity.this.startActivity(intent);
                SplashScreenActivity.this.finish();
            }
            else {
                // On the online path splashScreenCanBeClosed is still false, so nothing happens
                // here and the sync callbacks open the app later; on the offline path onResume has
                // usually opened it already, and openWistim's guard stops a second start.
                if (splashScreenCanBeClosed && !isPaused)
                {
                    SplashScreenActivity.this.openWistim();
                }
            }
        }
    }
}
