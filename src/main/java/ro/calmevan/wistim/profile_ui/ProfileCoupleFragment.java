/*
 * Loads, shows and replaces the two photos on the couple page of a profile editor, and moves the
 * sexual-activity value between the page and the inherited Profile. Photo requests start on the
 * page, pass through onGetPhotoRequest (gallery or camera, with a camera-permission check), and
 * come back through onProfilePhotoReady, which writes a temp file and flags the photo as changed.
 * loadProfilePhoto picks among that temp file, a per-connection cache file and a server download
 * on a background AsyncTask, then sets the bitmap on the page on the main thread. mRequestPhotoFor
 * links the request to its result and is kept in the arguments bundle across stop/start.
 */
package ro.calmevan.wistim.profile_ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.io.InputStream;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.ProfilePhotos;
import ro.calmevan.wistim.utils.Utils;

public class ProfileCoupleFragment extends ProfileBaseFragment implements PhotoRequestActionListener {

	private ProfileCouplePage mCouplePage;
	private static final String TAG = "ProfileCoupleFragment";
	/**
	 * Which photo a pending request targets; it indexes ProfilePhotos.profilePhotoUpdated and
	 * picks the temp path, so it must be MY_PROFILE (0) or MY_PARTNER (1).
	 */
	private int mRequestPhotoFor;
	public static final int MY_PROFILE = 0;
	public static final int MY_PARTNER = 1;

	public ProfileCoupleFragment() {

	}

	/**
	 * Arguments are used so position and profile survive the framework recreating the fragment.
	 */
	public static ProfileCoupleFragment newInstance(int position, Profile profile) {
		ProfileCoupleFragment f = new ProfileCoupleFragment();

		Bundle b = new Bundle();
		b.putInt("position", position);
		b.putParcelable("profile", profile);

		f.setArguments(b);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_couple_fragment,
				container, false);
		mCouplePage = (ProfileCouplePage) view.findViewById(R.id.couple_page);
		// The page must be found before initializeProfile, which calls into it, and mProfile must
		// be non-null there because initializeProfile reads from it without a check.
		mCouplePage.setNavigationListener(mNavigationListener, mPosition);
		mCouplePage.setPhotoRequestActionListener(this);
		initializeProfile(mProfile);
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The gallery or camera screen can stop this fragment before the result arrives, so the
		// target is stored in the arguments to outlive that.
		getArguments().putInt("requestPhotoFor", mRequestPhotoFor);
	}

	@Override
	public void onStart() {
		super.onStart();
		// With no stored value getInt returns 0, which is MY_PROFILE.
		mRequestPhotoFor = getArguments().getInt("requestPhotoFor");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads both photos on every resume so a temp file written while paused shows up.
		if (mProfile != null) {
			loadProfilePhoto(mProfile, MY_PROFILE);
			loadProfilePhoto(mProfile, MY_PARTNER);
		}
	}

	@Override
	public void onProfilePhotoReady(Bitmap photo) {
		// Marks the photo as changed but unsaved, so later loads prefer the temp file over the
		// server copy.
		ProfilePhotos.profilePhotoUpdated[mRequestPhotoFor] = true;
		Utils.saveImageToFile(photo, mRequestPhotoFor == MY_PROFILE ? Paths.getProfilePhotoPatientTemp(getActivity()) : Paths.getProfilePhotoConjointTemp(getActivity()));
		switch (mRequestPhotoFor) {
		case MY_PROFILE:
			mCouplePage.setProfilePhoto(photo);
			break;
		case MY_PARTNER:
			mCouplePage.setPartnerPhoto(photo);
			break;
		}
	}

	@Override
	public void onGetPhotoRequest(int requestPhotoFor, int fromSource) {
		// Stored before launching because the result comes back later through onProfilePhotoReady,
		// which has no other way to know the target.
		mRequestPhotoFor = requestPhotoFor;
		switch (fromSource) {
		case CHOOSE_FROM_GALLERY:
			pickProfilePhotoFromGallery();
			break;
		case CREATE_WITH_CAMERA:
			// The availability check comes first so a device with no camera never reaches the
			// permission request.
			if (!isCameraAvailable()) {
				showCameraNotAvailableDialog();
				return;
			}
			boolean hasCameraPermission = ActivityCompat.checkSelfPermission(requireContext(), 
					android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
			
			if (hasCameraPermission) {
				takeProfilePhotoWithCamera();
			} else {
				if (shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA)) {
					showCameraPermissionRationale();
				} else {
					requestCameraPermissionLauncher.launch(android.Manifest.permission.CAMERA);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void updateProfile(Profile profile) {
		profile.setSexualActivity(mCouplePage.getSexualActivity());
	}

	@Override
	protected void initializeProfile(Profile profile) {
		mCouplePage.setSexualActivity(profile.getSexualActivity());
		loadProfilePhoto(profile, MY_PROFILE);
		loadProfilePhoto(profile, MY_PARTNER);
		initialized = true;
	}

	@Override
	protected boolean validateInput() {
		return mCouplePage.validateInput();
	}

	/**
	 * Decodes at profile_photo_size in both dimensions; the result is set only if the fragment's
	 * page still exists when onPostExecute runs.
	 */
	private void loadProfilePhoto(final Profile profile, final int whichProfile) {
		final int photoSize = getResources().getDimensionPixelSize(
				R.dimen.profile_photo_size);
		// Context and size are read on the main thread before the task starts, for use inside
		// doInBackground.
		final Context currentContext = getContext();
		AsyncTask<Void, Void, Bitmap> loadPhotoTask = new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				String newPhotoPath = null;
				Person profileToEdit = null;
				switch (whichProfile) {
				case MY_PROFILE:
					profileToEdit = profile.getPatient();
					break;
				case MY_PARTNER:
					profileToEdit = profile.getConjoint();
					break;
				default:
					break;
				}
				String serverPhotoName = null;
				if (profileToEdit != null)
					serverPhotoName = profileToEdit.getPhotoPath();
				else
					return null;
				// Temp file wins when the user changed the photo, or when the server has no photo
				// name; if that file is absent the result is null and the view keeps its current
				// image.
				if (ProfilePhotos.profilePhotoUpdated[whichProfile]
						|| TextUtils.isEmpty(serverPhotoName)) {
					// user changed the photo but he didn't pressed to save yet,
					// or there is
					// no photo on the server
					// load the last photo changed
					switch (whichProfile) {
					case MY_PROFILE:
						newPhotoPath = Paths
								.getProfilePhotoPatientTemp(currentContext);
						break;
					case MY_PARTNER:
						newPhotoPath = Paths
								.getProfilePhotoConjointTemp(currentContext);
						break;
					default:
						break;
					}
					if (Utils.fileExists(newPhotoPath)) {
						return Utils.decodeSampledBitmapFromResourceMemOpt(
								newPhotoPath, photoSize, photoSize);
					} else {
						return null;
					}
				}
				// The cache file name depends on the current connection id, so each connection
				// keeps its own copy.
				switch (whichProfile) {
				case MY_PROFILE:
					newPhotoPath = Paths
							.getProfilePhotoPatient(currentContext, WistimApp.connection.getId());
					break;
				case MY_PARTNER:
					newPhotoPath = Paths
							.getProfilePhotoConjoint(currentContext, WistimApp.connection.getId());
					break;
				default:
					break;
				}
				// Downloads only on a cache miss; for example a second resume finds the file and
				// skips the network.
				if (!Utils.fileExists(newPhotoPath)) {
					try {
						InputStream instream = WSUtils
								.getFileStream(WSUtils.GET_FILE
										+ serverPhotoName);
						Utils.saveStreamToFile(instream, newPhotoPath);
					} catch (WSException e) {
						LogEntry logEntry=new LogEntry();
						logEntry.type="Exception";
						logEntry.data=e;
						if(RemoteConfig.remoteLoggingEnabled)
							RemoteLog.write(logEntry);
						LogDS.getInstance().write(logEntry);
					}
				}
				return Utils.decodeSampledBitmapFromResourceMemOpt(newPhotoPath,
						photoSize, photoSize);
			}

			@Override
			protected void onPostExecute(Bitmap bmp) {
				// A null bitmap leaves the existing image untouched.
				if (bmp != null) {
					switch (whichProfile) {
					case MY_PROFILE:
						mCouplePage.setProfilePhoto(bmp);
						break;
					case MY_PARTNER:
						mCouplePage.setPartnerPhoto(bmp);
						break;
					}

				}
			}

		};
		loadPhotoTask.execute();
	}

}
