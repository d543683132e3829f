package ro.calmevan.wistim.base;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.utils.AlertUtils;

/**
 * Common superclass of the app's activities: each screen gets its resources in the language
 * chosen at start-up, and a shared generic error alert.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * WistimApp.onCreate picks the language (saved choice, else the device's, else English) into
     * WistimApp.locale; nothing else applies it to resources, so each activity's context is
     * rebuilt with that locale before anything is inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The configuration is copied so the one shared by the resources is not changed in place.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.setLocale(WistimApp.locale);
        // Only the new context carries WistimApp.locale; newBase keeps the device's locale.
        super.attachBaseContext(newBase.createConfigurationContext(configuration));
    }

    /** Tells the user the operation failed and may be tried again; OK only closes the alert. */
    protected void showGenericOperationFailedAlert() {
        AlertUtils.displayAlert(this, R.string.request_failed, (dialog, which) -> {});
    }
}
