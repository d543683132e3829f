/*
 * Shows and edits one person's personal data, either the patient or the partner as chosen by the
 * "which" argument, as one page of a profile flow. onCreate reads the arguments that newInstance
 * bundled. onCreateView wires the ProfilePersonalDataPage, sets which rows are visible from edit
 * mode and profile kind, then calls initializeProfile, which copies the Person into the page,
 * fills the doctor status from locally stored data and starts an asynchronous photo load. The Next
 * button runs validateInput and then navigates forward, and updateProfile copies page values back
 * into a Profile. A photo picked by the user is written to a temp file and flagged in the shared
 * ProfilePhotos.profilePhotoUpdated array, so later loads prefer that temp file over the server
 * copy.
 */
package ro.calmevan.wistim.profile_ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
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
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSException;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Address;
import ro.calmevan.wistim.data_model.Doctor;
import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.data_sets.DoctorsDS;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.data_sets.ProfileDS;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.DoctorsService;
import ro.calmevan.wistim.services.requests.RiWitnessRequest;
import ro.calmevan.wistim.services.responses.RiWitnessResponse;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.Paths;
import ro.calmevan.wistim.utils.ProfilePhotos;
import ro.calmevan.wistim.utils.Utils;

public class ProfilePersonalDataFragment extends ProfileBaseFragment implements ProfilePersonalDataPage.OnChoseBirthdayListener, View.OnClickListener {
    private static final String TAG = ProfilePersonalDataFragment.class.getSimpleName();

    private boolean isEditMode = false;
    private boolean profilePhotoUpdated = false;
    /**
     * Holds MY_PROFILE or MY_PARTNER and is also used as an index into
     * ProfilePhotos.profilePhotoUpdated, so only 0 and 1 are meaningful.
     */
    private int mWhichProfile;

    public static final int MY_PROFILE = 0;
    public static final int MY_PARTNER = 1;

    private TextView mTxtProfileLabel;
    private ImageView mImgProfileImage;
    private ProfilePersonalDataPage mPersonalData;
    private Button btnNext;

    /**
     * Set in onAttach from the couple photo dimension, truncated to int, and halved in
     * setProfilePhoto to get the corner radius.
     */
    int profilePhotoSize;
    Resources resources;

    /**
     * The "which", "profile" and "editMode" keys must match the reads in onCreate; type should be
     * MY_PROFILE or MY_PARTNER, since any other value leaves the label, button text and person
     * copying untouched.
     */
    public static ProfilePersonalDataFragment newInstance(int position, int type, Profile profile, boolean isEditMode) {
        ProfilePersonalDataFragment fragment = new ProfilePersonalDataFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("which", type);
        args.putParcelable("profile", profile);
        args.putBoolean("editMode", isEditMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through newInstance; without arguments getArguments()
        // returns null and these reads throw.
        mWhichProfile = getArguments().getInt("which");
        mProfile = getArguments().getParcelable("profile");
        isEditMode = getArguments().getBoolean("editMode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.profile_personal_data_fragment, container, false);

        mImgProfileImage = fragmentView.findViewById(R.id.img_my_photo);
        mImgProfileImage.setOnClickListener(this);
        mTxtProfileLabel = fragmentView.findViewById(R.id.lbl_profile);
        mTxtProfileLabel.setTypeface(Utils.getFontOpenSans(getContext()));
        mPersonalData = fragmentView.findViewById(R.id.personal_data_page);
        mPersonalData.setNavigationListener(mNavigationListener, mPosition);
        mPersonalData.setChoseBirthdayListener(this);
        // The doctor block appears only when editing one's own profile, so a new profile or the
        // partner page hides it.
        int doctorDetailsVisibility = isEditMode && mWhichProfile == MY_PROFILE ? View.VISIBLE : View.GONE;
        mPersonalData.setDoctorDetailsVisibility(doctorDetailsVisibility);
        // Mirrors the condition in updateProfile(Person) that writes the email back, so a hidden
        // email row never overwrites the stored email.
        int emailRowVisibility = isEditMode || mWhichProfile == MY_PARTNER ? View.VISIBLE : View.GONE;
        mPersonalData.setEmailRowVisibility(emailRowVisibility);
        // Marital name applies only to the patient and sex only to the partner, so exactly one of
        // these two rows is shown for each valid profile kind.
        int maritalNameRowVisibility = mWhichProfile == MY_PROFILE ? View.VISIBLE : View.GONE;
        mPersonalData.setMaritalNameRowVisibility(maritalNameRowVisibility);
        int sexRowVisibility = mWhichProfile == MY_PARTNER ? View.VISIBLE : View.GONE;
        mPersonalData.setSexRowVisibility(sexRowVisibility);
        btnNext = fragmentView.findViewById(R.id.btn_next);
        btnNext.setTypeface(Utils.getFontOpenSans(getContext()));
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is dismissed only when a child of the page holds focus, because
                    // its window token is needed; focus is then cleared so no field stays
                    // highlighted on the next page.
                    if (imm.isActive() && mPersonalData.getFocusedChild() != null) {
                        imm.hideSoftInputFromWindow(mPersonalData.getFocusedChild().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        mPersonalData.getFocusedChild().clearFocus();
                    }
                    // Forward navigation happens only after validation passed and only if a
                    // listener was set.
                    if (mNavigationListener != null) mNavigationListener.onNavigateForward(mPosition);
                }
            }
        });

        // Own-profile fields are required and the button reads "validate" for a new profile;
        // partner fields are optional.
        if (mWhichProfile == MY_PROFILE) {
            mTxtProfileLabel.setText(getString(R.string.my_profile).toUpperCase());
            mPersonalData.setRequiredFields(true);
            btnNext.setText(isEditMode ? R.string.next : R.string.validate);
        } else if (mWhichProfile == MY_PARTNER) {
            mTxtProfileLabel.setText(getString(R.string.my_partner).toUpperCase());
            mPersonalData.setRequiredFields(false);
            btnNext.setText(R.string.next);
        }
        // Runs after every view lookup above, because initializeProfile writes into mPersonalData
        // and the photo view.
        initializeProfile(mProfile);

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the photo size and resources are ready before any
        // bitmap reaches setProfilePhoto.
        profilePhotoSize = (int) getResources().getDimension(R.dimen.profile_photo_couple_size);
        resources = getResources();
    }

    private void loadProfilePhoto(Profile profile) {
        // Target width and height for sampled decoding; the same value is passed for both, so the
        // decoder scales toward a square box.
        final int px = getResources().getDimensionPixelSize(R.dimen.profile_photo_size);
        // Captured on the main thread so the background work can build file paths from it.
        final FragmentActivity activity = getActivity();
        // Load profile photo (from server or local temp file), asynchronously
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                Person person;

                if (mWhichProfile == MY_PROFILE)
                    person = profile.getPatient();
                else
                    person = profile.getConjoint();

                if (person != null) {
                    String photoPath = person.getPhotoPath();
                    // The temp file wins when a photo was picked this session or the server has no
                    // path; if that file does not exist the bitmap stays null and the current
                    // image is kept.
                    if (ProfilePhotos.profilePhotoUpdated[mWhichProfile] || TextUtils.isEmpty(photoPath)) {
                        String imgPath;

                        if (mWhichProfile == MY_PROFILE) {
                            imgPath = Paths.getProfilePhotoPatientTemp(activity);
                        } else {
                            imgPath = Paths.getProfilePhotoConjointTemp(activity);
                        }
                        if (Utils.fileExists(imgPath)) {
                            bitmap = Utils.decodeSampledBitmapFromResourceMemOpt(imgPath, px, px);
                        }
                    } else {
                        String imgPath;

                        if (mWhichProfile == MY_PROFILE) {
                            imgPath = Paths.getProfilePhotoPatient(activity, WistimApp.connection.getId());
                        } else {
                            imgPath = Paths.getProfilePhotoConjoint(activity, WistimApp.connection.getId());
                        }
                        // The server photo is cached per connection id and downloaded only when no
                        // cached file exists; a WSException is logged to the local log and, when
                        // enabled, to the remote log.
                        if (!Utils.fileExists(imgPath)) {
                            try {
                                Utils.saveStreamToFile(WSUtils.getFileStream(WSUtils.GET_FILE + photoPath), imgPath);
                            } catch (WSException e) {
                                LogEntry entry = new LogEntry();
                                entry.type = "Exception";
                                entry.data = e;
                                if (RemoteConfig.remoteLoggingEnabled)
                                    RemoteLog.write(entry);
                                LogDS.getInstance().write(entry);
                            }
                        }
                        // Decoding is attempted even after a failed download, on whatever file
                        // exists at that path.
                        bitmap = Utils.decodeSampledBitmapFromResourceMemOpt(imgPath, px, px);
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap, from a missing person, file or decode, leaves the image view as
                // it was.
                if (bitmap != null) {
                    setProfilePhoto(bitmap);
                }
            }
        }.execute();
    }

    @Override
    public void onChoseBirthday(Calendar birthday) {
        // With no birthday yet, the picker opens at today minus 18 years in the app locale, e.g. a
        // date in 2024 opens in 2006.
        if (birthday == null) {
            birthday = Calendar.getInstance(WistimApp.locale);
            birthday.add(Calendar.YEAR, -18);
        }

        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                // The picker is seeded with Calendar.MONTH values, so monthOfYear is used as
                // Calendar's zero-based month; only the date fields are set, so the time of day is
                // the current one.
                Calendar date = Calendar.getInstance();
                date.set(year, monthOfYear, dayOfMonth);
                mPersonalData.setBirthday(date);
            }
        }, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));

        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling clears the birthday on the page even if one was set before.
                mPersonalData.setBirthday(null);
            }
        });

        dpd.show(getParentFragmentManager(), "Datepickerdialog");
    }

    @Override
    public void onClick(View view) {
        int clickedViewId = view.getId();
        // Only the photo view registers this listener; other ids fall through with no action.
        switch (clickedViewId) {
            case R.id.img_my_photo:
                AlertUtils.displayPhotoChooserAlert(getContext(), R.string.dialog_title_profile_photo, R.array.choose_file_options, new PhotoOptionClickListener());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onProfilePhotoReady(Bitmap bitmap) {
        // The flag is set before saving so that any later loadProfilePhoto for this profile kind
        // reads the temp file instead of the server copy.
        ProfilePhotos.profilePhotoUpdated[mWhichProfile] = true;
        FragmentActivity activity = requireActivity();
        if (mWhichProfile == MY_PROFILE) {
            Utils.saveImageToFile(bitmap, Paths.getProfilePhotoPatientTemp(activity));
        } else {
            Utils.saveImageToFile(bitmap, Paths.getProfilePhotoConjointTemp(activity));
        }
        setProfilePhoto(bitmap);
    }

    private void setProfilePhoto(Bitmap bitmap) {
        // E.g. a profilePhotoSize of 120 px gives a radius of 60 px.
        int cornerRadius = profilePhotoSize / 2;
        RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
        bitmapDrawable.setCornerRadius(cornerRadius);
        mImgProfileImage.setImageDrawable(bitmapDrawable);
    }

    /**
     * Creates an empty Person when the profile has none, so the page values always have a target.
     */
    @Override
    protected void updateProfile(Profile profile) {
        switch (mWhichProfile) {
            case MY_PROFILE:
                if (profile.getPatient() == null)
                    profile.setPatient(new Person());
                updateProfile(profile.getPatient());
                break;
            case MY_PARTNER:
                if (profile.getConjoint() == null)
                    profile.setConjoint(new Person());
                updateProfile(profile.getConjoint());
                break;
        }
    }

    @Override
    protected void initializeProfile(Profile profile) {
        // If the person is missing, page fields keep their defaults, but the doctor view and photo
        // load still run and the base-class initialized flag is set.
        switch (mWhichProfile) {
            case MY_PROFILE:
                if (profile.getPatient() != null)
                    initializeProfile(profile.getPatient());
                break;
            case MY_PARTNER:
                if (profile.getConjoint() != null)
                    initializeProfile(profile.getConjoint());
                break;
        }
        setupDoctorView(profile);
        loadProfilePhoto(profile);
        initialized = true;
    }

    private void setupDoctorView(Profile profile) {
        // Doctor data comes from the locally stored profile with the same id, not from the passed
        // one; if none is stored, the doctor name and status are left unchanged.
        Profile localProfile = ProfileDS.getInstance().findById(profile.getId());
        if (localProfile == null)
            return;

        Doctor pendingValidationDoctor = null;
        if (localProfile.getPendingDoctorId() != null) {
            pendingValidationDoctor = DoctorsDS.getInstance().findById(localProfile.getPendingDoctorId());
        }

        // Three cases: a current doctor, with a pending-change notice when a different doctor is
        // pending; only a pending doctor, shown as awaiting validation; or no doctor at all.
        if (localProfile.getDoctor() != null) {
            mPersonalData.setDoctorName(localProfile.getDoctor().getFullNameWithTitle());
            if (pendingValidationDoctor != null &&
                    (pendingValidationDoctor.getId() != localProfile.getDoctor().getId()))
                mPersonalData.setDoctorStatus(getString(R.string.medic_change_request_pending));
            else
                mPersonalData.setDoctorStatus("");
        } else if (pendingValidationDoctor != null) {
            mPersonalData.setDoctorName(pendingValidationDoctor.getFullNameWithTitle());
            mPersonalData.setDoctorStatus(getString(R.string.waiting_for_validation));
        } else {
            mPersonalData.setDoctorName("");
            mPersonalData.setDoctorStatus(getString(R.string.medic_not_yet_selected));
        }
    }

    @Override
    protected boolean validateInput() {
        boolean isValid = mPersonalData.validateInput();
        if (isValid && WistimApp.profile != null) {
            if (mWhichProfile == MY_PARTNER) {
                boolean showWarning = false;
                if (mPersonalData.getFirstName().isEmpty() ||
                        mPersonalData.getLastName().isEmpty() ||
                        mPersonalData.getBirthday() == null) {
                    try {
                        Long doctorId = null;
                        if (WistimApp.profile.getDoctor() != null)
                            doctorId = WistimApp.profile.getDoctor().getId();
                        Long pendingDoctorId = WistimApp.profile.getPendingDoctorId();
                        // Check if one of the selected doctors is a Ri-Witness one
                        // A web service is called for this
                        boolean selectedRiWitness;
                        // A null or zero id skips the web call; both checks run independently, so
                        // up to two calls are made.
                        selectedRiWitness = doctorId != null && doctorId != 0 &&
                                checkIfDoctorBelongsToRiWitnessCenter(doctorId);
                        boolean pendingRiWitnessCenter;
                        pendingRiWitnessCenter = pendingDoctorId != null && pendingDoctorId != 0 &&
                                checkIfDoctorBelongsToRiWitnessCenter(pendingDoctorId);
                        if (selectedRiWitness || pendingRiWitnessCenter) {
                            showWarning = true;
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                        isValid = false;
                        AlertUtils.displayAlert(getContext(), R.string.request_failed, (dialog, which) -> {});
                    }
                    if (showWarning) {
                        isValid = false;
                        AlertUtils.displayAlert(getContext(), R.string.cannot_delete_conjoint_data, (dialog, which) -> {});
                    }
                }
            }
        }
        return isValid;
    }

    private boolean checkIfDoctorBelongsToRiWitnessCenter(long doctorId) throws ExecutionException, InterruptedException {
        DoctorsService doctorsService = RetrofitClient.getClient().create(DoctorsService.class);
        // get() blocks the calling thread until the response arrives; its ExecutionException or
        // InterruptedException propagates to validateInput.
        RiWitnessResponse response = doctorsService.isDoctorRiWitness(new RiWitnessRequest(doctorId)).get();
        return response.isRiWitness();
    }

    /**
     * Copies the person into the page, converting the stored Date birthday to a Calendar; a
     * missing birthday leaves the page birthday unchanged.
     */
    private void initializeProfile(Person person) {
        mPersonalData.setFirstName(person.getFirstName());
        mPersonalData.setLastName(person.getLastName());
        mPersonalData.setMaritalName(person.getMaritalName());
        if (person.getBirthday() != null) {
            Calendar birthday = Calendar.getInstance();
            birthday.setTime(person.getBirthday());
            mPersonalData.setBirthday(birthday);
        }
        mPersonalData.setJob(person.getProfession());
        mPersonalData.setPhone(person.getPhoneNumber());
        mPersonalData.setEmail(person.getEmail());
        mPersonalData.setSex(person.getSex());
        // Without an address, a new (non-edit) profile gets France prefilled as the country, while
        // edit mode leaves the country empty.
        if (person.getAddress() != null) {
            mPersonalData.setAddressNo(person.getAddress().getNumber());
            mPersonalData.setAddressSteet(person.getAddress().getStreet());
            mPersonalData.setAddressPostalCode(person.getAddress().getPostalCode());
            mPersonalData.setAddressCity(person.getAddress().getCity());
            mPersonalData.setAddressCountry(person.getAddress().getCountry());
        } else if (!isEditMode)
            mPersonalData.setAddressCountry("France");
    }

    /**
     * Copies page values into the person. An Address is always created or updated, even when every
     * address field is empty.
     */
    private void updateProfile(Person person) {
        person.setFirstName(mPersonalData.getFirstName());
        person.setLastName(mPersonalData.getLastName());
        person.setMaritalName(mPersonalData.getMaritalName());
        person.setBirthday(mPersonalData.getBirthday());
        person.setProfession(mPersonalData.getJob());
        person.setPhoneNumber(mPersonalData.getPhone());
        if (isEditMode || mWhichProfile == MY_PARTNER) {
            person.setEmail(mPersonalData.getEmail());
        }
        String addressNo = mPersonalData.getAddressNo();
        String addressSteet = mPersonalData.getAddressSteet();
        String addressPostalCode = mPersonalData.getAddressPostalCode();
        String addressCity = mPersonalData.getAddressCity();
        String addressCountry = mPersonalData.getAddressCountry();
        Address address = person.getAddress();
        if (address == null) {
            address = new Address(addressNo, addressSteet,
                    addressPostalCode, addressCity, addressCountry);
            person.setAddress(address);
        } else {
            address.setNumber(addressNo);
            address.setStreet(addressSteet);
            address.setPostalCode(addressPostalCode);
            address.setCity(addressCity);
            address.setCountry(addressCountry);
        }
        // Sex is copied for both profile kinds, even though the row is shown only on the partner
        // page.
        person.setSex(mPersonalData.getSex());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ***** Callbacks ***************************************************************************
    public class PhotoOptionClickListener implements AlertUtils.OnItemClickListener {
        @Override
        public void onItemClick(int position) {
            // Positions follow the order of the options array: 0 picks from the gallery, 1 uses
            // the camera, and any other value is ignored.
            switch (position) {
                case 0:
                    pickProfilePhotoFromGallery();
                    break;
                case 1:
                    // Without a camera the dialog explains this and the permission flow is
                    // skipped.
                    if (!isCameraAvailable()) {
                        showCameraNotAvailableDialog();
                        break;
                    }
                    // With CAMERA already granted the photo is taken at once; otherwise a
                    // rationale is shown if the system asks for one, or else the permission
                    // launcher requests it.
                    if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // Camera permission is granted
                        takeProfilePhotoWithCamera();
                    } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        // Explain to the user why camera is needed
                        showCameraPermissionRationale();
                    } else {
                        // Request the CAMERA permission using the launcher
                        requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                    }
                    break;
            }
        }
    }
}
