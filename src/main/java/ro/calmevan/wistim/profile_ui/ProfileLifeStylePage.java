/*
 * A scrollable profile page that collects weight, height, body mass index, smoking, alcohol, sport
 * and toxic-substance answers. Every constructor calls init, which inflates the layout, wires the
 * listeners and then pushes the stored fields into the widgets through initialiseValues. Weight
 * and height edits are parsed into mWeight and mHeight by text watchers, by focus loss and by the
 * Done action, and each path ends in updateBMI, which divides weight by height squared and shows
 * the result with two decimals. Setters store a value and mirror it into its widget, validateInput
 * reads every widget back into the fields, and the getters expose those fields.
 */
package ro.calmevan.wistim.profile_ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calmevan.distrib.remoteLogging.LogEntry;
import com.calmevan.distrib.remoteLogging.RemoteLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.RemoteConfig;
import ro.calmevan.wistim.data_model.EAlcohol;
import ro.calmevan.wistim.data_model.ESmoking;
import ro.calmevan.wistim.data_model.ESporting;
import ro.calmevan.wistim.data_sets.LogDS;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.Utils;

/**
 * The page is its own focus listener for the weight and height fields and its own click listener
 * for the four info icons; the fields hold the state and the widgets only display it.
 */
public class ProfileLifeStylePage extends ScrollView implements View.OnFocusChangeListener, View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = "ProfileLifeStylePage";
    /**
     * Shared by the two-decimal format; its separators are fixed in the static block at the end of
     * the class.
     */
    private final static DecimalFormatSymbols symbols = new DecimalFormatSymbols();
    /**
     * Formats body mass index and height text, for example 22.857 becomes "22.86" and 1.8 becomes
     * "1.80"; because "#" is optional, 0.5 becomes ".50".
     */
    private final static DecimalFormat TWO_DIGITS_DECIMAL_FORMAT;
    /**
     * Null until a value is set or parsed; updateBMI treats null or a non-positive value as
     * missing.
     */
    private Integer mWeight;
    /**
     * mBmi keeps the last computed value, because updateBMI clears only the text box when an input
     * is missing.
     */
    private Double mHeight, mBmi;
    /**
     * Each answer starts at NONE and maps to its seek bar's progress through getIndex.
     */
    private ESmoking mTabacco = ESmoking.NONE;
    private EAlcohol mAlcohol = EAlcohol.NONE;
    private ESporting mSport = ESporting.NONE;
    /**
     * True when the spinner is at position 0, written by setToxic or validateInput.
     */
    private boolean mToxic;
    private boolean mCannabis;
    /**
     * Trimmed free text of other substances; null or empty counts as none.
     */
    private String mToxicOther;
    private EditText mEdWeight, mEdHeight, mEdBmi, mEdOtherToxic;
    private CheckBox mChkCannabis, mChkOtherToxic;
    private WistimSeekBar mSkbTabac, mSkbAlcohol, mSkbSport;
    private Spinner mSpToxic;
    private TextView lblTobacco, lblAlcohol, lblToxic, lblSport;
    private LinearLayout mToxicLayout;
    /**
     * Set at the end of init, so setters write to widgets only once every widget has been looked
     * up.
     */
    private boolean isInitialised;
    private NavigationListener mNavigteListener;
    private int mPosition;
    private boolean mShouldValidateInput =true;

    public ProfileLifeStylePage(Context context) {
        super(context);
        init(context);
    }

    public ProfileLifeStylePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfileLifeStylePage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Stores the navigation listener together with this page's position.
     */
    public void setNavigationListener(NavigationListener listener, int position) {
        mNavigteListener = listener;
        mPosition = position;
    }

    public void setIsLastPage(boolean isLastPage) {

    }

    public void setShouldValidateInput(boolean shouldValidateInput){
        mShouldValidateInput=shouldValidateInput;
    }

    /**
     * The order matters: views are looked up and listeners attached first, then isInitialised is
     * raised, and only then do initialiseValues and its widget writes run.
     */
    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.profil_page_lifestyle, this);

        lblTobacco = (TextView) findViewById(R.id.lbl_tabac);
        lblAlcohol = (TextView) findViewById(R.id.lbl_alcohol);
        lblToxic = (TextView) findViewById(R.id.lbl_toxic);
        lblSport = (TextView) findViewById(R.id.lbl_sport);
        lblTobacco.setTypeface(Utils.getFontOpenSans(context));
        lblAlcohol.setTypeface(Utils.getFontOpenSans(context));
        lblToxic.setTypeface(Utils.getFontOpenSans(context));
        lblSport.setTypeface(Utils.getFontOpenSans(context));

        mEdWeight = (EditText) findViewById(R.id.ed_weight);
        mEdHeight = (EditText) findViewById(R.id.ed_height);
        mEdBmi = (EditText) findViewById(R.id.ed_bmi);
        mEdWeight.setTypeface(Utils.getFontOpenSans(context));
        mEdHeight.setTypeface(Utils.getFontOpenSans(context));
        mEdBmi.setTypeface(Utils.getFontOpenSans(context));
        mEdWeight.setOnFocusChangeListener(this);
        mEdHeight.setOnFocusChangeListener(this);
        // Each weight edit re-parses the whole field; text that doesn't parse, such as an empty
        // field, leaves the previous mWeight in place, and the BMI is recomputed from it.
        mEdWeight.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                try {
                    mWeight = Integer.parseInt(mEdWeight.getText().toString().trim());
                } catch (NumberFormatException e) {
                }
                updateBMI();
            }
        });
        // Parses the height on the Done key; returning false leaves the event unconsumed, so the
        // keyboard's default handling still runs.
        mEdHeight.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        mHeight = Double.parseDouble(mEdHeight.getText().toString().trim());
                    } catch (NumberFormatException e) {
                    }
                    updateBMI();
                }
                return false;
            }
        });
        // Inserts a decimal point after the first digit and removes a trailing one when deleting
        final TextWatcher mTextEditorWatcher = new TextWatcher() {
            // Guards against re-entry, because the insert and delete below fire this same watcher
            // again.
            boolean selfChange = false;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Length before the change, so afterTextChanged can tell a deletion from a typed
                // character.
                previousLength = s.length();
            }

            int previousLength = 0;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (selfChange) {
                    return;
                } else {
                    String str = s.toString();
                    int selPos = str.length();
                    // On a deletion the method returns before parsing, so mHeight is refreshed
                    // only by focus loss, the Done action or validateInput.
                    if (selPos < previousLength) {
                        if (str.endsWith(".")) {
                            selfChange = true;
                            s.delete(selPos - 1, selPos);
                            selfChange = false;
                        }
                        return;
                    }
                    // Counts digits without the point, so the point is added exactly once, when
                    // the second digit arrives.
                    if (str.replace(".", "").length() == 2) {
                        selfChange = true;
                        s.insert(1, ".");
                        selfChange = false;
                    }
                    // Parses the text after any inserted point, so "17" is read as 1.7 rather than
                    // 17.
                    try {
                        mHeight = Double.parseDouble(mEdHeight.getText().toString().trim());
                    } catch (NumberFormatException e) {
                    }
                    updateBMI();
                }
            }
        };
        mEdHeight.addTextChangedListener(mTextEditorWatcher);

        // Each info icon is routed to onClick, which picks the matching help text by view id.
        int[] infoIds = {R.id.img_info_alcohol, R.id.img_info_sports, R.id.img_info_tabac, R.id.img_info_toxic};
        for (int id : infoIds) {
            findViewById(id).setOnClickListener(this);
        }

        mSkbTabac = (WistimSeekBar) findViewById(R.id.skb_tabac);
        mSkbAlcohol = (WistimSeekBar) findViewById(R.id.skb_alcohol);
        mSkbSport = (WistimSeekBar) findViewById(R.id.skb_sports);

        mSpToxic = (Spinner) findViewById(R.id.sp_toxic);
        mToxicLayout = (LinearLayout) findViewById(R.id.toxic_yes_layout);
        mChkCannabis = (CheckBox) findViewById(R.id.chk_cannabis);
        mChkOtherToxic = (CheckBox) findViewById(R.id.chk_toxic_other);
        mEdOtherToxic = (EditText) findViewById(R.id.ed_toxic_other);
        mChkCannabis.setTypeface(Utils.getFontOpenSans(context));
        mChkOtherToxic.setTypeface(Utils.getFontOpenSans(context));
        mEdOtherToxic.setTypeface(Utils.getFontOpenSans(context));

        // Applies the font to each closed-spinner row; the row layout must contain a TextView with
        // id txt, or the cast and call fail.
        mSpToxic.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.profile_toxic_dropdown, getResources().getStringArray(R.array.profile_toxic)){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v= super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(R.id.txt);
                tv.setTypeface(Utils.getFontOpenSans(context));
                return v;
            }
        });
        // Measures the spinner against the screen size before layout has happened, so its height
        // is known in time to offset the dropdown below it.
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int wspec = MeasureSpec.makeMeasureSpec(displaymetrics.widthPixels, MeasureSpec.AT_MOST);
        int hspec = MeasureSpec.makeMeasureSpec(displaymetrics.heightPixels, MeasureSpec.AT_MOST);
        mSpToxic.measure(wspec, hspec);

        mSpToxic.setDropDownVerticalOffset(mSpToxic.getMeasuredHeight());
        // Position 1 is the default, which validateInput reads as not toxic.
        mSpToxic.setSelection(1);
        mSpToxic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item =(String) parent.getAdapter().getItem(position);
                // Shows the details by comparing the item text with the yes string, while
                // validateInput relies on the position being 0.
                if (getResources().getString(R.string.yes).equals(item)) {
                    mToxicLayout.setVisibility(VISIBLE);
                } else {
                    // Clears the details when the answer is not yes, so validateInput then reads
                    // no cannabis and empty other text.
                    mToxicLayout.setVisibility(GONE);
                    mChkCannabis.setChecked(false);
                    mChkOtherToxic.setChecked(false);
                    mEdOtherToxic.setText(null);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mEdOtherToxic.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the other-substance checkbox in step with its text: ticked exactly when
                // the text is non-empty.
                if (s.length() == 0) {
                    mChkOtherToxic.setChecked(false);
                } else {
                    mChkOtherToxic.setChecked(true);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        isInitialised=true;
        initialiseValues();
    }

    /**
     * Copies the stored fields into the widgets; setting the weight and height text fires their
     * watchers, which parse the text back and refresh the BMI.
     */
    private void initialiseValues(){
        boolean hasOtherToxic=false;
        if(!TextUtils.isEmpty(mToxicOther)){
            hasOtherToxic=true;
        }
        mEdWeight.setText(mWeight!=null&&mWeight>0?Integer.toString(mWeight):"");
        mEdHeight.setText(mHeight!=null&&mHeight>0?Double.toString(mHeight):"");
        updateBMI();
        mSkbTabac.setProgress(mTabacco.getIndex());
        mSkbAlcohol.setProgress(mAlcohol.getIndex());
        // The spinner is driven by the cannabis flag and the other text, not by mToxic, so a
        // stored toxic flag with no details shows position 1.
        mSpToxic.setSelection(mCannabis||hasOtherToxic?0:1);
        mChkCannabis.setChecked(mCannabis);
        mChkOtherToxic.setChecked(hasOtherToxic);
        mSkbSport.setProgress(mSport.getIndex());
    }

    private void updateBMI() {
        // Clears the box whenever either input is missing or non-positive; otherwise, for 70 and
        // 1.75, 70 / 3.0625 is shown as "22.86".
        if (mWeight == null || mWeight <= 0 || mHeight == null || mHeight <= 0) {
            mEdBmi.setText(null);
        } else {
            mBmi = calculateBMI(mWeight, mHeight);
            if (mBmi <= 0) {
                mEdBmi.setText(null);
            } else {
                mEdBmi.setText(TWO_DIGITS_DECIMAL_FORMAT.format(mBmi));
            }
        }
    }

    /**
     * Returns 0 for non-positive inputs, which updateBMI turns into an empty box.
     */
    private double calculateBMI(double weight, double height) {
        if (weight <= 0 || height <= 0) {
            return 0;
        }
        return weight / Math.pow(height, 2);
    }

    /**
     * Parses a field only when it loses focus; a failed parse is logged locally, and remotely when
     * remote logging is enabled, and the old value is kept.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (v.getId() == R.id.ed_weight) {
                try {
                    mWeight = Integer.parseInt(mEdWeight.getText().toString().trim());
                } catch (NumberFormatException e) {
                    LogEntry le = new LogEntry();
                    le.type = "Exception";
                    le.data = e;
                    if (RemoteConfig.remoteLoggingEnabled)
                        RemoteLog.write(le);
                    LogDS.getInstance().write(le);
                }
            }
            if (v.getId() == R.id.ed_height) {
                try {
                    mHeight = Double.parseDouble(mEdHeight.getText().toString().trim());
                } catch (NumberFormatException e) {
                    LogEntry le = new LogEntry();
                    le.type = "Exception";
                    le.data = e;
                    if (RemoteConfig.remoteLoggingEnabled)
                        RemoteLog.write(le);
                    LogDS.getInstance().write(le);
                }
            }
            updateBMI();
        }
    }

    /**
     * Shows the help dialog for the tapped icon; ids other than the four info icons do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_info_alcohol:
                AlertUtils.displayProfileInfoAlert(getContext(), R.string.alcohol_info);
                break;
            case R.id.img_info_sports:
                AlertUtils.displayProfileInfoAlert(getContext(), R.string.sports_info);
                break;
            case R.id.img_info_tabac:
                AlertUtils.displayProfileInfoAlert(getContext(), R.string.tabac_info);
                break;
            case R.id.img_info_toxic:
                AlertUtils.displayProfileInfoAlert(getContext(), R.string.toxic_info);
                break;
            default:
                break;
        }
    }

    /**
     * The getters return values as of the last parse or validateInput; seek bar and spinner moves
     * show up only after validateInput.
     */
    public Integer getPersonWeight() {
        return mWeight;
    }

    public Double getPersonHeight() {
        return mHeight;
    }

    public Double getPersonBmi() {
        return mBmi;
    }

    public ESmoking getTabacco() {
        return mTabacco;
    }

    public EAlcohol getAlcohol() {
        return mAlcohol;
    }

    public ESporting getSport() {
        return mSport;
    }

    public boolean getToxic() {
        return mToxic;
    }

    public boolean isCannabis() {
        return mCannabis;
    }

    public String getToxicOther() {
        return mToxicOther;
    }

    /**
     * Once initialized, the weight text is replaced, and its watcher then recomputes the BMI; null
     * or non-positive values clear the box.
     */
    public void setWeight(Integer mWeight) {
        this.mWeight = mWeight;
        if(isInitialised){
            if(mWeight!=null&&mWeight>0) {
                mEdWeight.setText(Integer.toString(mWeight));
            }else{
                mEdWeight.setText(null);
            }
        }
    }

    /**
     * Writes the height with two decimals, so 1.8 appears as "1.80"; the height watcher then
     * re-parses that text.
     */
    public void setHeight(Double mHeight) {
        this.mHeight = mHeight;
        if(isInitialised){
            if(mHeight!=null&&mHeight>0){
                mEdHeight.setText(TWO_DIGITS_DECIMAL_FORMAT.format(mHeight));
            }else{
                mEdHeight.setText(null);
            }
        }
    }

    /**
     * Shows the given BMI directly; the next weight or height change recomputes and overwrites it.
     */
    public void setBmi(Double mBmi) {
        this.mBmi = mBmi;
        if(isInitialised){
            if(mBmi!=null&&mBmi>0) {
                mEdBmi.setText(TWO_DIGITS_DECIMAL_FORMAT.format(mBmi));
            }else{
                mEdBmi.setText(null);
            }
        }
    }

    /**
     * The argument must be non-null, because getIndex is called on it to move the seek bar.
     */
    public void setTabacco(ESmoking tabacco) {
        this.mTabacco = tabacco;
        if(isInitialised){
            mSkbTabac.setProgress(tabacco.getIndex());
        }
    }

    public void setAlcohol(EAlcohol alcohol) {
        this.mAlcohol = alcohol;
        if(isInitialised){
            mSkbAlcohol.setProgress(alcohol.getIndex());
        }
    }

    public void setSport(ESporting sport) {
        this.mSport = sport;
        if(isInitialised){
            mSkbSport.setProgress(sport.getIndex());
        }
    }

    /**
     * Maps true to spinner position 0 and false to position 1, the same mapping validateInput
     * reads back.
     */
    public void setToxic(boolean toxic) {
        this.mToxic = toxic;
        if(isInitialised) {
            mSpToxic.setSelection(toxic?0:1);
        }
    }

    public void setCannabis(boolean cannabis) {
        this.mCannabis = cannabis;
        if(isInitialised) {
            mChkCannabis.setChecked(cannabis);
        }
    }

    /**
     * Setting the text also ticks or clears the other-substance checkbox through its text watcher.
     */
    public void setToxicOther(String toxicOther) {
        this.mToxicOther = toxicOther;
        if(isInitialised) {
            mEdOtherToxic.setText(toxicOther);
        }
    }

    /**
     * Empty fields become 0, which updateBMI treats as missing; non-empty text is parsed without a
     * catch, so text such as "7a" throws NumberFormatException to the caller.
     */
    public boolean validateInput() {
        if(TextUtils.isEmpty(mEdWeight.getText())){
            mWeight=0;
        }else {
            mWeight = Integer.parseInt(mEdWeight.getText().toString());
        }
        if(TextUtils.isEmpty(mEdHeight.getText())){
            mHeight=0.0;
        }else {
            mHeight = Double.parseDouble(mEdHeight.getText().toString());
        }
        updateBMI();
        // Each seek bar position is mapped back to its enum through the enum's get method.
        mTabacco = ESmoking.get(mSkbTabac.getProgress());
        mAlcohol = EAlcohol.get(mSkbAlcohol.getProgress());
        mToxic = mSpToxic.getSelectedItemPosition() == 0;
        // Cannabis counts only when the spinner says toxic, whatever the checkbox shows.
        mCannabis = mToxic && mChkCannabis.isChecked();
        // The other text is stored trimmed even when the answer is not toxic, but in that case the
        // spinner listener has already cleared it.
        mToxicOther=mEdOtherToxic.getText().toString().trim();
        mSport = ESporting.get(mSkbSport.getProgress());
        // Always returns true once parsing succeeds.
        return true;
    }

    /**
     * Parcelable saved state holding only the superclass state; CREATOR rebuilds it from a Parcel
     * as the Parcelable contract requires.
     */
    public static class SavedState extends BaseSavedState {
        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel in) {
            super(in);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    static {
        // Fixes the point as decimal separator regardless of locale, so the formatted height text
        // stays readable by Double.parseDouble.
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        TWO_DIGITS_DECIMAL_FORMAT = new DecimalFormat("#.00", symbols);
    }
}
