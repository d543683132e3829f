/*
 * Base class for the profile-editing pages. A static factory maps each profile module to its
 * concrete page. The base reads the page position and the profile from the fragment arguments, and
 * it carries the shared profile-photo flow. A photo comes either from the system photo picker or
 * from the camera, after a permission check when the camera path is used; either way its URI lands
 * in chosenPhotoUri. The photo is then sent to a square, oval crop screen whose output goes to a
 * new internal file. The cropped image is decoded into a Bitmap and handed to onProfilePhotoReady.
 * The chosen file, the URI and the initialized flag survive fragment recreation through the saved
 * state.
 */
package ro.calmevan.wistim.profile_ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.Profile;
import ro.calmevan.wistim.utils.Utils;

public abstract class ProfileBaseFragment extends Fragment {
    private static final String TAG = ProfileBaseFragment.class.getSimpleName();
    private static final String STATE_CHOOSEN_PHOTO = "ProfileFragmentChoosenPhoto";
    private static final String STATE_CHOOSEN_PHOTO_URI = "ProfileFragmentChoosenPhotoUri";
    private static final String STATE_INITIALIZED = "ProfileFragmentInitialized";
    private static final int ASPECT_X = 1;
    private static final int ASPECT_Y = 1;

    private static final int CROP_WIDTH = 150;
    private static final int CROP_HEIGHT = 150;

    protected Profile mProfile;
    protected int mPosition;
    protected boolean initialized = false;
    protected NavigationListener mNavigationListener;
    protected boolean hasCameraAccess;
    protected boolean hasFileAccess;

    protected Uri chosenPhotoUri;
    protected File chosenPhotoFile;

    /**
     * A null profileModule makes the switch throw a NullPointerException, and a module matched by
     * no case returns null. Only the personal-data and lifestyle pages receive hasFileAccess; the
     * same two fragment classes serve both the user's own and the partner's data, told apart by
     * MY_PROFILE or MY_PARTNER.
     */
    public static ProfileBaseFragment createFragment(int position, ProfileModules profileModule, Profile profile, boolean hasFileAccess) {
        switch (profileModule) {
            case CONNEXION:
                return ProfileConnexionFragment.newInstance(position, profile);
            case PERSONAL_DATA:
                return ProfilePersonalDataFragment.newInstance(position,
                        ProfilePersonalDataFragment.MY_PROFILE, profile, hasFileAccess);
            case LIFESTYLE:
                return ProfileLifestyleFragment.newInstance(position,
                        ProfileLifestyleFragment.MY_PROFILE, profile, hasFileAccess);
            case COUPLE:
                return ProfileCoupleFragment.newInstance(position,profile);
            case PARTNER_PERSONAL_DATA:
                return ProfilePersonalDataFragment.newInstance(position,
                        ProfilePersonalDataFragment.MY_PARTNER, profile,hasFileAccess);
            case PARTNER_LIFESTYLE:
                return ProfileLifestyleFragment.newInstance(position,
                        ProfileLifestyleFragment.MY_PARTNER, profile,hasFileAccess);
            case TERMS_OF_USE:
                return ProfileTermsOfUseFragment.newInstance(position,profile,true);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys must match the ones each newInstance writes, as
        // ProfileConnexionFragment.newInstance does. requireArguments throws an
        // IllegalStateException when no arguments were set.
        mPosition = requireArguments().getInt("position");
        mProfile = requireArguments().getParcelable("profile");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, so a missing key on restore reads back as null and
        // leaves the field null.
        if(chosenPhotoFile!=null) {
            outState.putSerializable(STATE_CHOOSEN_PHOTO, chosenPhotoFile);
        }
        if(chosenPhotoUri!=null) {
            outState.putParcelable(STATE_CHOOSEN_PHOTO_URI, chosenPhotoUri);
        }
        outState.putBoolean(STATE_INITIALIZED,initialized);
    }

    /**
     * This runs after onCreate. savedInstanceState is null on a fresh start, so the field defaults
     * stay in place then.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState!=null) {
            chosenPhotoFile = (File)savedInstanceState.getSerializable(STATE_CHOOSEN_PHOTO);
            chosenPhotoUri = savedInstanceState.getParcelable(STATE_CHOOSEN_PHOTO_URI);
            initialized = savedInstanceState.getBoolean(STATE_INITIALIZED,false);
        }
    }

    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.mNavigationListener = navigationListener;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected void pickProfilePhotoFromGallery(){
        pickProfilePhotoLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * The launcher is registered during field initialization, while the fragment is being
     * constructed and so before it starts. The lambda parameter shadows the field, which is why
     * the assignment uses this. The picker delivers null when the user leaves without choosing.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickProfilePhotoLauncher = registerForActivityResult(new PickVisualMedia(),chosenPhotoUri -> {
        if (chosenPhotoUri != null) {
            this.chosenPhotoUri = chosenPhotoUri;
            cropChosenPhoto();
        } else {
            Log.d("PhotoPicker", "No media selected");
        }
    });

    protected boolean isCameraAvailable(){
        PackageManager packageManager=requireContext().getPackageManager();
        // FEATURE_CAMERA_ANY is true for a camera facing either way or an external one.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    protected void showCameraNotAvailableDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setMessage(
                getString(R.string.error_camera_unavailable)
        ).setPositiveButton(android.R.string.ok,null);
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    /**
     * Pressing OK in the dialog starts the permission request. Its answer arrives in
     * requestCameraPermissionLauncher, which opens the camera only when the permission is granted.
     */
    protected void showCameraPermissionRationale(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setMessage(
                R.string.camera_permission_rationale_message
        ).setPositiveButton(android.R.string.ok,(dialog, which) ->
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        );
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    ActivityResultLauncher<String> requestCameraPermissionLauncher =
            registerForActivityResult(new RequestPermission(), isGranted -> {
                if (isGranted) {
                    takeProfilePhotoWithCamera();
                } else {
                    Toast.makeText(this.getContext(),R.string.permissions_not_granted,Toast.LENGTH_SHORT).show();
                }
    });

    protected void takeProfilePhotoWithCamera(){
        // The field is cleared first, so a failed file creation leaves it null instead of pointing
        // at an earlier photo.
        chosenPhotoFile=null;
        try{
            chosenPhotoFile=Utils.createInternalPhotoFile(requireContext());
        }catch (IOException e){
            return;
        }
        if(chosenPhotoFile != null){
            // FileProvider gives a content URI for the private file so that the camera app can
            // write into it. The URI is kept in the field because the TakePicture result only
            // reports success; the crop step reads the image from this field afterwards.
            chosenPhotoUri=FileProvider.getUriForFile(requireContext(),"ro.calmevan.wistim.fileprovider",chosenPhotoFile);
            cameraLauncher.launch(chosenPhotoUri);
        }else
            return;
    }

    /**
     * After a successful capture the image is already in chosenPhotoUri. Saving that URI in
     * onSaveInstanceState lets the crop step still find it if the fragment was recreated while the
     * camera was open.
     */
    ActivityResultLauncher<Uri> cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(),
            isSuccessful -> {
                if(isSuccessful) {
                    cropChosenPhoto();
                }else {
                    return;
                }
            });

    /**
     * The crop writes to a second new file, so the source photo is left as it was. With a fixed
     * 1:1 ratio, a minimum crop window of 150 and RESIZE_EXACT, the result is always resized to
     * 150x150. For example, a 600x600 selection comes back as 150x150.
     */
    protected void cropChosenPhoto(){
        if(chosenPhotoUri == null)
            return;
        File cropedPhotoFile=null;
        try{
            cropedPhotoFile=Utils.createInternalPhotoFile(requireContext());
        }catch (Exception ex){
            Log.e(TAG,ex.getMessage(),ex);
        }
        if(cropedPhotoFile==null)
            return;
        Uri cropedPhotoUri=FileProvider.getUriForFile(requireContext(),"ro.calmevan.wistim.fileprovider",cropedPhotoFile);
        CropImageOptions cropImageOptions=new CropImageOptions();
        cropImageOptions.customOutputUri=cropedPhotoUri;
        cropImageOptions.aspectRatioX=ASPECT_X;
        cropImageOptions.aspectRatioY=ASPECT_Y;
        cropImageOptions.fixAspectRatio=true;
        cropImageOptions.minCropResultWidth=CROP_WIDTH;
        cropImageOptions.minCropResultHeight=CROP_HEIGHT;
        cropImageOptions.minCropWindowWidth=CROP_WIDTH;
        cropImageOptions.minCropWindowHeight=CROP_HEIGHT;
        cropImageOptions.outputRequestWidth=CROP_WIDTH;
        cropImageOptions.outputRequestHeight=CROP_HEIGHT;
        cropImageOptions.outputRequestSizeOptions= CropImageView.RequestSizeOptions.RESIZE_EXACT;
        cropImageOptions.cropShape= CropImageView.CropShape.OVAL;
        cropImageOptions.cornerShape= CropImageView.CropCornerShape.OVAL;
        CropImageContractOptions cropImageContractOptions=new CropImageContractOptions(chosenPhotoUri,cropImageOptions);
        cropImageLauncher.launch(cropImageContractOptions);
    }

    /**
     * getBitmap decodes the cropped file through its content URI. If decoding throws an
     * IOException, the error is logged and onProfilePhotoReady is not called. On an unsuccessful
     * result, requireNonNull throws a NullPointerException when the result carries no error
     * object.
     */
    ActivityResultLauncher<CropImageContractOptions> cropImageLauncher = registerForActivityResult(new CropImageContract(), result -> {
                if (result.isSuccessful()) {
                    final Uri uriContent = result.getUriContent();
                    try {
                        Bitmap photoBitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), uriContent);
                        onProfilePhotoReady(photoBitmap);
                    } catch (IOException ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                } else {
                    Exception cropError=result.getError();
                    Objects.requireNonNull(cropError);
                    Log.e(TAG,cropError.getMessage(),cropError);
                }
            });

    /**
     * The default does nothing; subclasses that show a photo override it to receive the 150x150
     * bitmap.
     */
    protected void onProfilePhotoReady(Bitmap photoBitmap){
    }

    /**
     * Subclass contract: updateProfile copies the form values into the profile. initializeProfile
     * fills the form from the profile; the connexion page also sets initialized there.
     * validateInput reports whether the form can be accepted.
     */
    abstract protected void updateProfile(Profile profile);

    abstract protected void initializeProfile(Profile profile);

    abstract protected boolean validateInput();
}
