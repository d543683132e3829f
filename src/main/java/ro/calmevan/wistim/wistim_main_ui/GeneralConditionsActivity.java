/*
 * Shows a server-hosted conditions page in a WebView, under a toolbar whose back button closes the
 * screen. The page address joins the server address, the link passed in EXTRA_LINK and the
 * language code stored in preferences. While resumed, the screen listens for local push-message
 * broadcasts. A message is shown in a dialog whose OK button can start a full sync, and an empty
 * message syncs at once when online. The sync shows a blocking progress dialog, and its results
 * return through a Handler to the UI thread, where success broadcasts a sync-complete action.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.SyncronizationManager;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.locale.Language;
import ro.calmevan.wistim.utils.Utils;

public class GeneralConditionsActivity extends BaseActivity{
    private static final String TAG = "GeneralConditionsActivi";
    /**
     * These link values end with the language query parameter, so onCreate can append the language
     * code straight after them.
     */
    public static final String LINK_TERMS_AND_CONDITIONS = "/cgu/cgupatiente?language=";
    public static final String LINK_RGPD = "/cgu/rgpd?language=";
    public static final String EXTRA_LINK = "link";

    Toolbar toolbar;
    ImageButton btnBack;
    WebView webView;
    BroadcastReceiver pushMessageReceiver;
    IntentFilter pushMessageIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_conditions);

        // Built once here but only registered between onResume and onPause, so messages reach this
        // screen only while it is in the foreground.
        pushMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("message");
                if(!TextUtils.isEmpty(message)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(GeneralConditionsActivity.this)
                            .setCancelable(false)
                            .setMessage(message);
                    // shouldSync is cleared before the dialog shows, so a second message arriving
                    // before the sync ends gets a plain OK dialog. The flag is set back by the
                    // sync callbacks, or at once when OK is pressed offline.
                    if(shouldSync) {
                        shouldSync = false;
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                if (Utils.isOnline(GeneralConditionsActivity.this))
                                    sync();
                                else
                                    shouldSync = true;
                                WistimApp.lastPushMessage = "";
                            }
                        });
                    }
                    else {
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                    }
                    builder.show();
                }
                else{
                    if(Utils.isOnline(GeneralConditionsActivity.this))
                        sync();
                    WistimApp.lastPushMessage = "";
                }
            }
        };
        pushMessageIntentFilter = new IntentFilter("com.calmevan.pushdemo.NOTIFICATION_MESSAGE_ACTION");

        //region Toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle("");
        TextView textView = (TextView) toolbar.findViewById(R.id.txt_title);
        textView.setTypeface(Utils.getFontOpenSansSemibold(this));
        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener((v) -> finish());
        textView.setText(getString(R.string.conditions).toUpperCase());
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_settings,0,0,0);
        //endregion

        SharedPreferences preferences = getSharedPreferences("com.wistim.App.Language.Preferences",MODE_PRIVATE);
        // The language comes from the saved preference, defaulting to the device language. An
        // unknown code falls back to French, so language is never null after this.
        Language language = Language.fromCode(preferences.getString("com.wistim.Selected.Language", Locale.getDefault().getLanguage()));
        if(language == null)
            language = Language.FRENCH;

        // The caller supplies EXTRA_LINK, typically one of the LINK_ constants, and the language
        // code is appended after it.
        String url = WSUtils.SERVER_ADDRESS + getIntent().getStringExtra(EXTRA_LINK);
        if(language != null){
            url += language.getCode();
        }

        webView = (WebView) findViewById(R.id.webView);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, mirroring the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushMessageReceiver,pushMessageIntentFilter);
    }

    /**
     * Created while the activity is constructed on the main thread, so posted actions run on the
     * UI thread, where the progress dialog is dismissed.
     */
    private Handler handler = new Handler();

    private void sync() {

        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.synchronization_in_progress));
        dialog.show();

        // syncAll resolves to a result whose getAllSyncTasks future completes when the tasks
        // finish. Both callbacks may run off the UI thread, which is why the dialog work goes
        // through handler posts.
        SyncronizationManager.syncAll(this)
                .thenAccept(
                        (sr) -> {
                            sr.getAllSyncTasks()
                                    .thenAccept(
                                            (tasks) -> {
                                                handler.post(
                                                        () -> {
                                                            dialog.dismiss();
                                                            onSyncSuccess();
                                                        }
                                                );
                                            })
                                    .exceptionally(
                                            (ex) -> {
                                                Log.e(TAG, ex.getMessage());
                                                // A failure still counts as success unless a
                                                // required task failed, so failures of optional
                                                // tasks still broadcast sync-complete.
                                                if (sr.isAnyRequiredSyncTasksFailed()) {
                                                    handler.post(
                                                            () -> {
                                                                dialog.dismiss();
                                                            }
                                                    );
                                                    // Called outside the handler; it only resets
                                                    // shouldSync.
                                                    onSyncFailed();
                                                } else {
                                                    handler.post(
                                                            () -> {
                                                                dialog.dismiss();
                                                                onSyncSuccess();
                                                            }
                                                    );
                                                }
                                                return null;
                                            }
                                    );
                        }
                );


    }
    /**
     * True when an incoming push message may offer a sync (see the receiver).
     */
    boolean shouldSync = true;

    public void onSyncSuccess(){
        // Tells other local listeners that the sync finished, then lets the next message offer a
        // sync again.
        broadcastAppSyncComplete();
        shouldSync = true;
    }

    public void onSyncFailed(){
        shouldSync = true;
    }

    private void broadcastAppSyncComplete() {
        Intent intent = new Intent();
        intent.setAction("ro.calmevan.wistim.ACTION_SYNC_COMPLETE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads a raw resource byte by byte and decodes it with the platform default charset. An
     * IOException is printed, and whatever was read so far is returned.
     */
    private String readTextFromResource(int resourceId) {
        InputStream raw = getResources().openRawResource(resourceId);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int i;
        try {
            i = raw.read();
            while (i != -1)
            {
                stream.write(i);
                i = raw.read();
            }
            raw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream.toString();
    }
}
