/*
 * Entry screen with login and create-profile buttons. In store builds, either button first needs a
 * network connection and a server version check behind a blocking progress dialog. A newer server
 * version brings up an update prompt; otherwise the matching activity opens. Holding the logo for
 * five seconds switches the stored server environment. One Handler, created in onCreate, carries
 * both the hold timer and the delivery of version results to the main thread.
 */
package ro.calmevan.wistim;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTouch;

import com.calmevan.distrib.remoteLogging.LogEntry;

import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.base.BaseActivity;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.interfaces.ActionCallback;
import ro.calmevan.wistim.profile_ui.CreateProfileActivity;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.LatestVersionService;
import ro.calmevan.wistim.utils.Db;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.utils.Version;

public class ConnectionActivity extends BaseActivity {
	/**
	 * Null until onCreate; touch and click handlers depend on it being set first.
	 */
	Handler handler;
	/**
	 * Moves to the next Environment constant and wraps around. With Production at index 0 and
	 * Staging at index 1, Production gives (0+1)%2 = 1, which is Staging, and Staging gives
	 * (1+1)%2 = 0, which is Production.
	 */
	Runnable toggleEnvironment = new Runnable() {
		Environment[] environments = Environment.values();

		@Override
		public void run() {
			btn_login.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			SharedPreferences settings = getSharedPreferences("WistimPreferences", Context.MODE_PRIVATE);
			// With no saved value, the cycle starts from Settings.DEFAULT_ENVIRONMENT; a saved
			// name that matches no constant makes valueOf throw IllegalArgumentException.
			String environmentName = settings.getString("Environment", Settings.DEFAULT_ENVIRONMENT.name());
			int nIndex = Environment.valueOf(environmentName).ordinal();
			Environment environment = environments[(nIndex + 1) % environments.length];

			// Change current environment.
			WSUtils.setEnvironment(environment);

			// Saving the new name lets the next hold continue the cycle from here; apply writes in
			// the background.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("Environment", environment.name());
			editor.apply();
			Toast.makeText(ConnectionActivity.this, environment.name(), Toast.LENGTH_SHORT).show();

			WistimApp.initEnvironment(getApplicationContext());
			WistimApp.initStatusBar(ConnectionActivity.this);

			// Db.cleanup runs only on the first switch made through this activity instance,
			// because the flag starts true and is then cleared.
			if (shouldCleanup) {
				Db.cleanup(ConnectionActivity.this);
				shouldCleanup = false;
			}
		}
	};
	boolean shouldCleanup = true;
	@BindView(R.id.btn_createProfile)
	Button btn_createProfile;
	@BindView(R.id.btn_login)
	Button btn_login;
	@BindView(R.id.img_logo)
	ImageView img_logo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection);

		ButterKnife.bind(this);
		// Publishes this instance through a static field on WistimApp.
		WistimApp.connectionActivity = this;

		btn_createProfile.setTypeface(Utils.getFontOpenSans(this));
		btn_login.setTypeface(Utils.getFontOpenSans(this));

		// The no-argument Handler binds to the looper of the thread running onCreate, the main
		// thread, so posted work runs there.
		handler = new Handler();
	}

	/**
	 * Non-store builds open LoginActivity directly; store builds must be online and pass the
	 * version check first.
	 */
	public void onConnectClick(View view) {
		if (WistimApp.isStoreVersion()) {
			if (Utils.isOnline(this)) {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				// Not cancelable, so the user cannot act until one of the callbacks dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.please_wait));
				progressDialog.show();
				getServerVersion(
						new ActionCallback<Version>() {
							@Override
							public void callback(Version downloadedVersion) {
								Version localVersion = WistimApp.getVersion();
								// Only a strictly newer server version blocks navigation; an equal
								// or older version opens LoginActivity.
								if (downloadedVersion.compareTo(localVersion) > 0) {
									alertNewVersionIsAvailable(localVersion, downloadedVersion);
								} else {
									Intent intent = new Intent(ConnectionActivity.this, LoginActivity.class);
									startActivity(intent);
								}
								progressDialog.dismiss();
							}
						},
						new ActionCallback<Throwable>() {
							@Override
							public void callback(Throwable data) {
								// On failure the error is logged and the dialog closed, but no
								// activity is started, so the user stays on this screen.
								LogEntry logEntry = new LogEntry();
								logEntry.type = "Exception";
								logEntry.data = data;
								LogDS.getInstance().write(logEntry);

								progressDialog.dismiss();
							}
						});
			} else {
				Toast.makeText(this, R.string.info_no_internet_connection, Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Same flow as onConnectClick, except that success opens CreateProfileActivity.
	 */
	public void onCreateProfileClick(View view) {
		if (WistimApp.isStoreVersion()) {
			if (Utils.isOnline(this)) {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(false);
				progressDialog.setMessage(getString(R.string.please_wait));
				progressDialog.show();
				getServerVersion(
						new ActionCallback<Version>() {
							@Override
							public void callback(Version downloadedVersion) {
								Version localVersion = WistimApp.getVersion();
								if (downloadedVersion.compareTo(localVersion) > 0) {
									alertNewVersionIsAvailable(localVersion, downloadedVersion);
								} else {
									Intent intent = new Intent(ConnectionActivity.this, CreateProfileActivity.class);
									startActivity(intent);
								}
								progressDialog.dismiss();
							}
						},
						new ActionCallback<Throwable>() {
							@Override
							public void callback(Throwable data) {
								LogEntry logEntry = new LogEntry();
								logEntry.type = "Exception";
								logEntry.data = data;
								LogDS.getInstance().write(logEntry);

								progressDialog.dismiss();
							}
						});
			} else {
				Toast.makeText(this, R.string.info_no_internet_connection, Toast.LENGTH_SHORT).show();
			}
		} else {
			Intent intent = new Intent(this, CreateProfileActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * The success callback is posted to the main thread. An empty or missing version name is
	 * posted to errorCallback. errorCallback is called directly from exceptionally, which also catches
	 * exceptions thrown inside thenAccept.
	 */
	private void getServerVersion(final ActionCallback<Version> callback, final ActionCallback<Throwable> errorCallback) {

	    RetrofitClient.getClient()
	      .create( LatestVersionService.class )
	      .getLatestVersion()
	      .thenAccept( response -> {
	          String versionName = response.getVersion();
	          if ( ! TextUtils.isEmpty(versionName) ) {
	              final Version version = new Version(versionName);
	              handler.post( () -> callback.callback( version ) );
	          } else {
	              handler.post( () -> errorCallback.callback( new IllegalStateException( "Empty version name" ) ) );
	          }
	      })
	      .exceptionally( ex -> {
		      errorCallback.callback( ex );
		      // Returning null completes the chain normally, so the failure is not passed further
		      // along.
		      return null;
	      });
	}

	private void alertNewVersionIsAvailable(Version localVersion, Version downloadedVersion) {
		// Neither button goes on to the next screen: Update opens the store page, and OK only
		// closes the prompt.
		new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.title_new_version_available).setMessage(R.string.message_new_version_available).setNeutralButton(R.string.update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						goToStoreAppPage();
					}
				}).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void goToStoreAppPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Points the store at this app's own package name.
		intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
		startActivity(intent);
	}

	@OnTouch(R.id.img_logo)
	public boolean onLogoTouch(View view, MotionEvent motionEvent) {
		// A hold is timed by scheduling toggleEnvironment 5000 ms after the press; lifting or
		// cancelling earlier removes it, so only a five-second hold switches.
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				handler.postDelayed(toggleEnvironment, 5000);
				break;
			case MotionEvent.ACTION_UP:
				handler.removeCallbacks(toggleEnvironment);
				break;
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(toggleEnvironment);
				break;
		}
		// Consuming the press keeps the later UP and CANCEL events coming, and the timer needs
		// them to be cancelled.
		return true;
	}
}
