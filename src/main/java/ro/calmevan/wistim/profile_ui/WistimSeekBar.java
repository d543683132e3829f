/*
 * Wraps a SeekBar from its own layout. While the user drags, it shows a popup above the thumb with
 * the label for the current step, taken from a text-array attribute. Starting a drag cancels any
 * pending dismissal, and releasing schedules the popup to close one second later through a
 * Handler. This compound view saves and restores the progress itself, with the inner SeekBar's own
 * state saving turned off.
 */
package ro.calmevan.wistim.profile_ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.utils.Utils;

public class WistimSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private SeekBar         mSeekBar;
    private View            mPopupView;
    private PopupWindow     mPopup;
    private TextView        mPopupMessage;
    /**
     * Labels indexed by progress; the array stays null when no attributes are given, and the popup
     * text is then null.
     */
    private CharSequence[]  mItems;
    private Handler         mHandler;
    private int             mThumbSize;
    private int             mMargins;

    /**
     * Dismiss task posted one second after a touch ends and removed when a new drag starts.
     */
    private Runnable        mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPopup.isShowing()) {
                mPopup.dismiss();
            }
        }
    };

    public WistimSeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public WistimSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WistimSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.profile_seek_bar, this);
        // In the layout editor only the layout is inflated, and the remaining fields stay null.
        if(isInEditMode()) {
            return;
        }

        if (attrs != null) {
            // Reads index 0 of the LifeStyleItems styleable as the label array; the TypedArray is
            // recycled even if reading throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.LifeStyleItems, 0, 0);

            try {
                mItems = a.getTextArray(0);
            } finally {
                a.recycle();
            }
        }

        mHandler = new Handler();
        mSeekBar = findViewById(R.id.seekbar);
        // The child does not save its own state, since every instance inflates the same seekbar
        // id; SavedState carries the progress instead.
        mSeekBar.setSaveEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(this);

        mPopupView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.popup_window, null, false);
        // Starts at a fixed 500 by 100 pixel size and is not focusable; each update replaces the
        // size with the measured content size.
        mPopup = new PopupWindow(mPopupView, 500, 100, false);

        mPopupMessage = mPopupView.findViewById(R.id.txt_message);
        mPopupMessage.setTypeface(Utils.getFontOpenSans(context));

        // Thumb size and large margin, in pixels, used to lift the popup above the thumb.
        mThumbSize = (int) this.getResources().getDimension(R.dimen.seek_bar_thumb);
        mMargins = (int) this.getResources().getDimension(R.dimen.margin_large);
    }

    public int getProgress() {
        return mSeekBar.getProgress();
    }

    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        state.value = getProgress();

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the state came from onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        setProgress(ss.value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags show or move the popup; setProgress calls, including the one on restore,
        // leave it alone.
        if (fromUser) {
            mPopupMessage.setText(getTextFromProgress(progress));

            Resources resources = this.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            // Measures with the screen size as the upper bound to get the popup's content size
            // before placing it.
            int width = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST);
            int height = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);
            mPopupView.measure(width, height);

            int[] positions = new int[2];
            this.getLocationOnScreen(positions);
            int screenX = positions[0];
            int screenY = positions[1];
            // X centres the popup over the thumb. For example, a view at x=100 with paddingLeft
            // 20, width 440 and paddingRight 20 has a 400 px track; progress 2 of max 4 gives
            // 100+20+200=320, and a 160 px wide popup then starts at 240.
            int returnX = screenX + seekBar.getPaddingLeft() + ((seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * seekBar.getProgress() / seekBar.getMax())- mPopupView.getMeasuredWidth() / 2;
            // Y puts the popup above the bar. For example, screenY 800, popup height 100, thumb 40
            // and margin 24 give 800-50-40-24=686.
            int returnY = screenY - mPopupView.getMeasuredHeight() / 2 - mThumbSize - mMargins;

            if (!mPopup.isShowing()) {
                mPopup.setAnimationStyle(R.style.ProfilePopupAnimation);
                // On first show the popup appears at the origin, and the update right after moves
                // it and applies the measured size.
                mPopup.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
                mPopup.update(returnX, returnY, mPopupView.getMeasuredWidth(), mPopupView.getMeasuredHeight());
            } else {
                mPopup.update(returnX, returnY, mPopupView.getMeasuredWidth(), mPopupView.getMeasuredHeight());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * Maps steps 0 to 4 to the first five labels; any other progress, or a null label array, gives
     * null text.
     */
    private CharSequence getTextFromProgress(int progress) {
        if (mItems != null) {
            if (progress == 0) {
                return mItems[0];
            } else if (progress == 1) {
                return mItems[1];
            } else if (progress == 2) {
                return mItems[2];
            } else if (progress == 3) {
                return mItems[3];
            } else if (progress == 4) {
                return mItems[4];
            }
        }

        return null;
    }

    /**
     * Parcel order must match in writeToParcel and the Parcel constructor: superclass state first,
     * then the int value.
     */
    public static class SavedState extends BaseSavedState {
        public int value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);

            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(value);
        }

        /**
         * CREATOR is the static field the Android Parcelable framework looks up to rebuild the
         * saved state.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
