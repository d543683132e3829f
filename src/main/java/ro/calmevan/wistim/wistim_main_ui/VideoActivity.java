package ro.calmevan.wistim.wistim_main_ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ro.calmevan.wistim.base.BaseActivity;

/**
 * Plays the YouTube video whose id comes in "extraVideoId" by handing it to the YouTube app, which
 * the callers check is installed, and closes at once, so going back returns to the caller.
 */
public class VideoActivity extends BaseActivity {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getStringExtra("extraVideoId");

        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        // Limited to the YouTube package, so startActivity throws ActivityNotFoundException when
        // that app does not handle the URI.
        appIntent.setPackage(YOUTUBE_PACKAGE);
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException e) {
            // A YouTube app that does not take the vnd.youtube scheme still opens the watch page,
            // as a browser would.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        }
        // Reached on both paths, so this screen never stays open.
        finish();
    }
}
