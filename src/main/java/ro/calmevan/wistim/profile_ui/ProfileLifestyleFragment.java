/*
 * Shows and edits the lifestyle data (weight, height, BMI, tobacco, alcohol, sport, toxic use) of
 * either the patient or the partner in a Profile. The "which" argument picks which one.
 * newInstance packs the arguments into a Bundle that onCreate unpacks. onCreateView binds the
 * page, fills it from the chosen Person and wires the next button, which validates, hides the
 * keyboard and calls the navigation listener. updateProfile copies the page back into that Person,
 * creating it if absent. The photo loads on a background task from a cached download or a
 * temporary file, and a newly picked photo is saved to the temporary file and flagged in the
 * shared ProfilePhotos.profilePhotoUpdated array.
 */
package ro.calmevan.wistim.profile_ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.ProfilePhotos;
import ro.calmevan.wistim.utils.Utils;

public class ProfileLifestyleFragment extends ProfileBaseFragment implements
		View.OnClickListener {
	private ImageView mImgProfileImage;
	private TextView mTxtProfileLabel;
	private Button btnNext;
	/**
	 * Values of the "which" argument, also used as indexes into ProfilePhotos.profilePhotoUpdated;
	 * in the photo code any value other than MY_PROFILE is treated as the partner.
	 */
	public final static int MY_PROFILE = 0, MY_PARTNER = 1;
	private static final String TAG = "ProfileLifestyleFragment";
	private boolean isEditMode = false;
	private ProfileLifeStylePage mLifeStylePage;
	private int mWhichProfile;
	/**
	 * Both are set in onAttach, which runs before any photo can be shown, and setProfilePhoto
	 * reads them for the rounded drawable.
	 */
	int profilePhotoSize;
	Resources resources;
	
	/**
	 * Values travel in the arguments Bundle rather than fields so they survive the fragment being
	 * recreated; onCreate reads them back under the same keys.
	 */
	public static ProfileLifestyleFragment newInstance(int pos, int which, Profile profile, boolean isEditMode) {
		ProfileLifestyleFragment fragment = new ProfileLifestyleFragment();
		Bundle args = new Bundle();
		args.putInt("position", pos);
		args.putInt("which", which);
		args.putParcelable("profile", profile);
		args.putBoolean("editMode", isEditMode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Requires creation through newInstance, since getArguments() is null for a fragment built
    	// without arguments.
    	mWhichProfile = getArguments().getInt("which");
    	mProfile = getArguments().getParcelable("profile");
    	isEditMode = getArguments().getBoolean("editMode");
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.profile_lifestyle_fragment, container, false);
		mImgProfileImage = (ImageView) rootView.findViewById(R.id.img_my_photo);
		mTxtProfileLabel = (TextView) rootView.findViewById(R.id.lbl_profile);
		mTxtProfileLabel.setTypeface(Utils.getFontOpenSans(getContext()));
		mLifeStylePage = rootView.findViewById(R.id.lifestyle_page);
		mLifeStylePage.setNavigationListener(mNavigationListener, mPosition);    
		if (mWhichProfile == MY_PROFILE) {
        	mTxtProfileLabel.setText(getString(R.string.my_profile));
        } else if (mWhichProfile == MY_PARTNER) { 
        	mTxtProfileLabel.setText(getString(R.string.my_partner));
        	// For the partner, the page skips its own input validation and is marked as the last
        	// page of the flow.
        	mLifeStylePage.setShouldValidateInput(false);
        	mLifeStylePage.setIsLastPage(true);
        }
		mImgProfileImage.setOnClickListener(this);
		
		// mProfile must be non-null here because initializeProfile reads its patient or partner;
		// this also starts a photo load.
		initializeProfile(mProfile);

		btnNext = (Button) rootView.findViewById(R.id.btn_next);
		btnNext.setTypeface(Utils.getFontOpenSans(getContext()));
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When validation fails nothing else happens, so the user stays on this page.
				if (validateInput()) {
					InputMethodManager inputManager = (InputMethodManager)
			                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					
			        // The keyboard is hidden only if an input method is active and some child of
			        // the page holds focus, because that child's window token is needed to hide
			        // it.
			        if (inputManager.isActive() && mLifeStylePage.getFocusedChild() != null) {
						inputManager.hideSoftInputFromWindow
			            (mLifeStylePage.getFocusedChild().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						mLifeStylePage.getFocusedChild().clearFocus();
					}			
					
					// The listener comes from the base fragment and may be unset, in which case
					// the click only validates and hides the keyboard.
					if (mNavigationListener != null)
						mNavigationListener.onNavigateForward(mPosition);
				}
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the photo on every resume, so a photo saved to the temporary file while away is
		// shown on return.
		if (mProfile != null) {
			loadProfilePhoto(mProfile);
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// getDimension returns pixels for the current density, cast down to an int.
		profilePhotoSize = (int) getResources().getDimension(R.dimen.profile_photo_couple_size);
		resources = getResources();
	}
	
	public void onClick(View v) {
		// The photo view is the only view given this fragment as its click listener.
		if (v.getId() == R.id.img_my_photo) {
			AlertUtils.displayPhotoChooserAlert(getContext(), R.string.dialog_title_profile_photo,
					R.array.choose_file_options, new PhotoOptionClickListener());
		}
	}
	
	/**
	 * Runs on a background thread because it may download the photo and decodes it. The fragment's
	 * activity and resources are read before the task starts, so the fragment must be attached
	 * when this is called.
	 */
	private void loadProfilePhoto(Profile profile) {
		final int profileSize = getResources().getDimensionPixelSize(R.dimen.profile_photo_size);
		final FragmentActivity activity = getActivity();
		// Decoding happens on a background thread and onPostExecute runs on the main thread; a
		// null result leaves the current image untouched.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... voids) {
				Bitmap bitmap = null;
				Person person;
				
				if (mWhichProfile == MY_PROFILE) {
					person = profile.getPatient();
				} else {
					person = profile.getConjoint();
				}
				
				if (person != null) {
					String photoPath = person.getPhotoPath();
					String filePath = "";
					LogEntry logEntry;
					
					// The server photo is used only when no new photo was picked for this slot and
					// the person has a photo path; e.g. a patient with a path and an unset flag
					// reads the per-connection cache file, while a set flag or empty path falls to
					// the temporary file.
					if (!ProfilePhotos.profilePhotoUpdated[mWhichProfile] && !TextUtils.isEmpty(photoPath)) {
						if (mWhichProfile == MY_PROFILE) {
							filePath = Paths.getProfilePhotoPatient(activity, WistimApp.connection.getId());
						} else {
							filePath = Paths.getProfilePhotoConjoint(activity, WistimApp.connection.getId());
						}
	
						// display photo from file if exists
						if (!Utils.fileExists(filePath)) {
							// download photo from server and save on disk
							try {
								// The file is downloaded only when the cache file is missing, from
								// GET_FILE followed by the photo path; a WSException is logged
								// locally, and remotely if enabled, but not rethrown, and decoding
								// is still attempted.
								Utils.saveStreamToFile(WSUtils.getFileStream(WSUtils.GET_FILE + photoPath),
										filePath);
							} catch (WSException e) {
								logEntry = new LogEntry();
								logEntry.type = "Exception";
								logEntry.data = e;
								if (RemoteConfig.remoteLoggingEnabled) {
									RemoteLog.write(logEntry);
								}
								LogDS.getInstance().write(logEntry);
							}
						}
						
						// Decodes at roughly profile_photo_size in both dimensions to limit memory
						// use.
						bitmap = Utils.decodeSampledBitmapFromResourceMemOpt(filePath, profileSize, profileSize);
					}
					// if there is a temporary saved photo from user, set it
					else {
						if (mWhichProfile == MY_PROFILE) {
							filePath = Paths.getProfilePhotoPatientTemp(activity);
						} else {
							filePath = Paths.getProfilePhotoConjointTemp(activity);
						}
						if (Utils.fileExists(filePath)) {
							bitmap = Utils.decodeSampledBitmapFromResourceMemOpt(filePath, profileSize, profileSize);
						}
					}
				}
				// Null when the person is absent or the temporary file does not exist.
				return bitmap;
			}
	
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					setProfilePhoto(bitmap);
				}
			}
		}.execute();
	}

	@Override
	protected void onProfilePhotoReady(Bitmap bitmap) {
		String filePath;
		// persist the profile photo in temporary file
		ProfilePhotos.profilePhotoUpdated[mWhichProfile] = true;
        FragmentActivity activity = getActivity();

		if (mWhichProfile == MY_PROFILE) {
			filePath = Paths.getProfilePhotoPatientTemp(activity);
		} else {
			filePath = Paths.getProfilePhotoConjointTemp(activity);
		}
		Utils.saveImageToFile(bitmap, filePath);
		setProfilePhoto(bitmap);
	}

	/**
	 * Display the photo in the UI.
	 * 
	 * @param bitmap
	 *            - the photo to be displayed
	 */
	private void setProfilePhoto(Bitmap bitmap) {
		// Half of profile_photo_couple_size, e.g. 120 px gives a radius of 60, turns a square
		// drawn at that size into a circle.
		int cornerRadius = profilePhotoSize / 2;
		RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
		roundDrawable.setCornerRadius(cornerRadius);
		mImgProfileImage.setImageDrawable(roundDrawable);
	}
	
	@Override
	protected void updateProfile(Profile profile) {
		// Creates the Person if missing so the page values always have a target; any other "which"
		// value changes nothing.
		switch (mWhichProfile) {
		case MY_PROFILE:
			if (profile.getPatient() == null) {
				profile.setPatient(new Person());
			}
			updateProfile(profile.getPatient());
			break;
		case MY_PARTNER:
			if (profile.getConjoint() == null) {
				profile.setConjoint(new Person());
			}
			updateProfile(profile.getConjoint());
			break;
		}
	}

	public class PhotoOptionClickListener implements AlertUtils.OnItemClickListener {
		public void onItemClick(int position) {
			// Position 0 opens the gallery and 1 the camera, which first checks that a camera
			// exists, then the permission, then whether to show a rationale before requesting it;
			// other positions are ignored.
			switch (position) {
				case 0:					
					pickProfilePhotoFromGallery();
					break;
				case 1:
					if (!isCameraAvailable()) {
						showCameraNotAvailableDialog();
					} else {
						if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
								== PackageManager.PERMISSION_GRANTED) {
							takeProfilePhotoWithCamera();
						} else {
							if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
								showCameraPermissionRationale();
							} else {
								requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * A missing person leaves the page fields as they are, but the photo load still starts and the
	 * fragment is still marked initialized.
	 */
	protected void initializeProfile(Profile profile) {
		switch (mWhichProfile) {
		case MY_PROFILE:
			if (profile.getPatient() != null) {
				initializeProfile(profile.getPatient());
			}
			break;
		case MY_PARTNER:
			if (profile.getConjoint() != null) {
				initializeProfile(profile.getConjoint());
			}
			break;
		}
		loadProfilePhoto(profile);
		initialized = true;
	}
	
	@Override
	protected boolean validateInput() {
		return mLifeStylePage.validateInput();
	}
	
	/**
	 * Mirrors updateProfile(Person) field by field; a new lifestyle field must be added to both so
	 * it both loads and saves.
	 */
	private void initializeProfile(Person person) {
		mLifeStylePage.setWeight(person.getWeight());
		mLifeStylePage.setHeight(person.getHeight());
		mLifeStylePage.setBmi(person.getBMI());
		mLifeStylePage.setTabacco(person.getTobacco());
		mLifeStylePage.setAlcohol(person.getAlcohol());
		mLifeStylePage.setSport(person.getSport());
		mLifeStylePage.setToxic(person.isToxicConsume());
		mLifeStylePage.setCannabis(person.isToxicCannabis());
		mLifeStylePage.setToxicOther(person.getToxicOther());
	}
	
	private void updateProfile(Person person) {
		person.setWeight(mLifeStylePage.getPersonWeight());
		person.setHeight(mLifeStylePage.getPersonHeight());
		person.setBMI(mLifeStylePage.getPersonBmi());
		person.setTobacco(mLifeStylePage.getTabacco());
		person.setAlcohol(mLifeStylePage.getAlcohol());
		person.setSport(mLifeStylePage.getSport());
		person.setToxicConsume(mLifeStylePage.getToxic());
		person.setToxicCannabis(mLifeStylePage.isCannabis());
		person.setToxicOther(mLifeStylePage.getToxicOther());
	}
}
