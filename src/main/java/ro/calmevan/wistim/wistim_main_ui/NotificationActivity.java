/*
 * Handles a tap on a notification and finishes right away in both branches. When it is the root of
 * its task, no other screen of the app sits below it, so it starts the splash screen in a new
 * task. Otherwise it sends a local broadcast with an empty "message" extra, so screens already
 * open in the app can react.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ro.calmevan.wistim.SplashScreenActivity;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.utils.Wait;

public class NotificationActivity extends BaseActivity {

    private static final String TAG = "NotificationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (isTaskRoot()) {
            Log.d(TAG,"is task root!");

            Intent i=new Intent(getApplicationContext(), SplashScreenActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(i);
        } else {
            Log.d(TAG,"is not task root!");

            final Intent intent = new Intent();
            intent.setAction("com.calmevan.pushdemo.NOTIFICATION_MESSAGE_ACTION");
            intent.putExtra("message", "");

            // send the broadcast after a short delay
            new Wait(1500L, new Runnable() {
                @Override
                public void run() {
                    // Uses the application context because this activity may already have finished
                    // by the time the runnable runs.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            });
        }

        finish();
    }
}
