/*
 * Compound view for the couple profile page: a sexual-activity seek bar, two round photo images,
 * an info icon and a Next button. Clicks are routed to a NavigationListener (Next) or a
 * PhotoRequestActionListener (either photo), which the owner sets after construction. The seek bar
 * value is copied into mActiviteSexuelle only when Next is pressed, and getSexualActivity returns
 * that copy. Photos arrive from outside through setProfilePhoto and setPartnerPhoto and are drawn
 * with rounded corners.
 */
package ro.calmevan.wistim.profile_ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.ESexualActivity;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.Utils;

public class ProfileCouplePage extends RelativeLayout implements View.OnClickListener {

	private WistimSeekBar mSkbActiviteSexuelle;
	/**
	 * Default shown until setSexualActivity supplies the profile's value.
	 */
	private ESexualActivity mActiviteSexuelle = ESexualActivity.LESS_THAN_1_TIME_MONTH;
	private ImageView mImgProfilePhoto;
	private ImageView mImgConjointPhoto;
	/**
	 * Stays false in the layout editor, where init returns early and the seek bar is never looked
	 * up.
	 */
	private boolean isInitialised;
	private Bitmap mProfilePhoto;
	private Bitmap mPartnerPhoto;
	private PhotoRequestActionListener mPhotoRequestListener;
	private NavigationListener mNavigateListener;
	private int mPosition;

	public ProfileCouplePage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ProfileCouplePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Constructeur
	 *
	 * @param context
	 */
	public ProfileCouplePage(Context context) {
		super(context);
		init(context);
	}

	public void setNavigationListener(NavigationListener navigateListener,
			int position) {
		mNavigateListener = navigateListener;
		mPosition = position;
	}

	public void setPhotoRequestActionListener(
			PhotoRequestActionListener photoRequestListener) {
		mPhotoRequestListener = photoRequestListener;
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.profile_page_couple, this);
		// The preview skips the view lookups and fonts, so fields such as mSkbActiviteSexuelle
		// stay null there.
		if (isInEditMode())
			return;

		((TextView) findViewById(R.id.lbl_notre_couple)).setTypeface(Utils
				.getFontOpenSans(context));
		((TextView) findViewById(R.id.lbl_ativite_sexuelle)).setTypeface(Utils
				.getFontOpenSans(context));
		mSkbActiviteSexuelle = (WistimSeekBar) findViewById(R.id.skb_activite_sexuelle);
		mImgProfilePhoto = (ImageView) findViewById(R.id.img_my_photo);
		mImgConjointPhoto = (ImageView) findViewById(R.id.img_conjoint_photo);
		Button btnNext = (Button) findViewById(R.id.btn_next);
		btnNext.setTypeface(Utils.getFontOpenSans(context));
		btnNext.setOnClickListener(this);
		findViewById(R.id.img_info_activite_sexuelle).setOnClickListener(this);
		mImgProfilePhoto.setOnClickListener(this);
		mImgConjointPhoto.setOnClickListener(this);
		// Set before initialiseValues so setSexualActivity can safely update the seek bar from
		// then on.
		isInitialised = true;
		initialiseValues();
	}

	private void initialiseValues() {
		mSkbActiviteSexuelle.setProgress(mActiviteSexuelle.getIndex());
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_next) {
			if (mNavigateListener != null) {
				// The value is copied from the seek bar only here, and only when a navigation
				// listener is set; moving the bar without pressing Next leaves getSexualActivity
				// unchanged.
				mActiviteSexuelle = ESexualActivity.get(mSkbActiviteSexuelle
						.getProgress());
				mNavigateListener.onNavigateForward(mPosition);
			}
		} else if (id == R.id.img_info_activite_sexuelle) {
			AlertUtils.displayProfileInfoAlert(getContext(),
					R.string.sexual_activity_info);
		} else if ((id == R.id.img_my_photo || id == R.id.img_conjoint_photo) && mPhotoRequestListener != null) {
			// The chooser's options are in the order of CHOOSE_FROM_GALLERY and CREATE_WITH_CAMERA.
			final int person = id == R.id.img_my_photo ? PhotoRequestActionListener.PATIENT : PhotoRequestActionListener.PARTNER;
			AlertUtils.displayPhotoChooserAlert(getContext(), R.string.dialog_title_profile_photo,
					R.array.choose_file_options, position -> mPhotoRequestListener.onGetPhotoRequest(person, position));
		}
	}

	/**
	 * This page has no field to reject, so it always passes.
	 */
	public boolean validateInput() {
		return true;
	}

	/**
	 * Returns the last value committed by Next or setSexualActivity, not the live seek bar
	 * position.
	 */
	public ESexualActivity getSexualActivity() {
		return mActiviteSexuelle;
	}

	public void setProfilePhoto(Bitmap photo) {
		mProfilePhoto = photo;
		if (mProfilePhoto != null) {
			// Half of profile_photo_couple_size: if that dimension is 120 px the radius is 60,
			// which gives a circle when the bitmap is drawn at that size.
			int cornerRadius = (int)(getResources().getDimension(R.dimen.profile_photo_couple_size) / 2);
			RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), mProfilePhoto);
			roundedBitmapDrawable.setCornerRadius(cornerRadius);
			mImgProfilePhoto.setImageDrawable(roundedBitmapDrawable);
		}
	}

	public void setPartnerPhoto(Bitmap photo) {
		mPartnerPhoto = photo;
		// A null bitmap is stored but leaves the current image on screen.
		if (mPartnerPhoto != null) {
			int cornerRadius = (int)(getResources().getDimension(R.dimen.profile_photo_couple_size) / 2);
			RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), mPartnerPhoto);
			roundedBitmapDrawable.setCornerRadius(cornerRadius);
			mImgConjointPhoto.setImageDrawable(roundedBitmapDrawable);
		}
	}

	/**
	 * The value is always stored; the seek bar is only moved once init has found it.
	 */
	public void setSexualActivity(ESexualActivity activity) {
		mActiviteSexuelle = activity;
		if (isInitialised) {
			mSkbActiviteSexuelle.setProgress(mActiviteSexuelle.getIndex());
		}
	}
}
