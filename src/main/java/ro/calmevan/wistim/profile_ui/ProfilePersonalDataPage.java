/*
 * Shows and edits a person's identity, address, phone, email and sex inside a scrolling form, and
 * checks them before the user moves to the next page. Values reach the form through the setters,
 * setPerson or initialiseValues. validateInput checks the fields in a fixed order, stops at the
 * first failure and shows its message in the error banner. When every check passes, it copies the
 * trimmed field texts into the backing fields, which the getters then return. Birthday picking is
 * handed to an OnChoseBirthdayListener, and forward navigation to a NavigationListener that
 * receives the stored position.
 */
package ro.calmevan.wistim.profile_ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.City;
import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.data_model.Sex;
import ro.calmevan.wistim.data_sets.CityDS;
import ro.calmevan.wistim.utils.Countries;
import ro.calmevan.wistim.utils.Utils;
import ro.calmevan.wistim.wistim_main_ui.SelectDoctorActivity;

/**
 * Acts as its own click listener: onClick runs the full validation and only then asks the
 * navigation listener to move forward from mPosition.
 */
public class ProfilePersonalDataPage extends ScrollView implements View.OnClickListener{

    private static final String TAG = "ProfilePersonalDataPage";

    /**
     * One formatter shared by all instances for birthday text, so 5 March 1990 is shown as
     * "05-03-1990".
     */
    static final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", WistimApp.locale);

    private OnChoseBirthdayListener mChoseBirthdayListener;
    /**
     * When true, the labels switch to their mandatory variants and validateInput rejects empty
     * identity, birthday, phone, email and address fields. It also lets setAddressCountry fill the
     * phone prefix.
     */
    private boolean requiredFields;

    private EditText mEdFirstName;
    private EditText mEdLastName;
    private EditText mEdMaritalName;
    private TextView mEdBirthday;
    private EditText mEdAddessNo;
    private EditText mEdAddessSteet;
    private EditText mEdAddressPostalCode;
    private EditText mEdAddessCity;
    private TextView mEdAddessCountry;
    private EditText mEdJob;
    private EditText mEdPhone;
    private EditText mEdPhonePrefix;
    private EditText edEmail;

    private NavigationListener mNavigateListener;

    /**
     * Page index handed back unchanged to onNavigateForward, so the listener knows which page
     * passed validation.
     */
    private int mPosition;

    private LinearLayout errorLayout;
    private TextView txtError;

    /**
     * The backing values below hold either what a setter received or the trimmed field texts
     * captured by the last successful validateInput; editing a field does not change them until
     * validation runs again.
     */
    private String mFirstName;
    private String mLastName;
    private String mMaritalName;
    private String mAddressNo;
    private String mAddressSteet;
    private String mAddressPostalCode;
    private String mAddressCity;
    /**
     * Holds a country display name, not a code; getAddressCountry converts it back to a code on
     * read.
     */
    private String mAddressCountry;
    private String mJob;
    /**
     * Full number as prefix plus national digits, for example "+33" and "612345678" give
     * "+33612345678", or "" when the phone field was empty at validation.
     */
    private String mPhone;
    private String mEmail;
    private Sex mSex;

    /**
     * Only setBirthday writes this, and getBirthday reads it; the birthday text field can show a
     * date that is not held here.
     */
    private Calendar mBirthday;

    private Spinner mSexSpinner;

    private Person mPerson;

    private TextView txtFirstName;
    private TextView txtLastName;
    private TextView txtMaritalName;
    private TextView txtBirthday;
    private TextView txtProfession;
    private TextView txtAddress;
    private TextView txtPostalCode;
    private TextView txtCity;
    private TextView txtCountry;
    private TextView txtPhone;
    ImageView infoChangeDoctor;
    private TextView txtEmail;
    TextView labelDoctor;
    CardView cardViewDoctor;
    TextView txtDoctorName;
    TextView txtDoctorStatus;
    Button btnChangeDoctor;
    TableRow rowEmail;
    TableRow rowMaritalName;
    TableRow rowSex;

    private boolean isInitialised;

    public ProfilePersonalDataPage(Context context) {
        super(context);
        init(context);
    }

    public ProfilePersonalDataPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProfilePersonalDataPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The position is stored with the listener because onClick passes it back on every successful
     * validation.
     */
    public void setNavigationListener(NavigationListener listener, int position){
        mNavigateListener =  listener;
        mPosition = position;
    }

    public void setChoseBirthdayListener(OnChoseBirthdayListener mChoseBirthdayListener) {
        this.mChoseBirthdayListener = mChoseBirthdayListener;
    }

    public boolean fieldsAreRequired() {
        return requiredFields;
    }

    public void setSexRowVisibility(int visibility) {
        rowSex.setVisibility(visibility);
    }

    /**
     * Only the label texts and the flag change here; the flag takes effect at the next
     * validateInput call.
     */
    public void setRequiredFields(boolean requiredFields){
        this.requiredFields = requiredFields;
        txtFirstName.setText(requiredFields ? R.string.firstNameMandatory : R.string.firstName);
        txtLastName.setText(requiredFields ? R.string.birthNameMandatory : R.string.lastName);
        txtBirthday.setText(requiredFields ? R.string.birthdayMandatory : R.string.birthday);
        txtPhone.setText(requiredFields ? R.string.phoneNumberMandatory : R.string.phoneNumber);
        txtEmail.setText(requiredFields ? R.string.emailMandatory : R.string.email);
        txtAddress.setText(requiredFields ? R.string.addressMandatory : R.string.address);
        txtPostalCode.setText(requiredFields ? R.string.address_cpMandatory : R.string.address_cp);
        txtCity.setText(requiredFields ? R.string.address_cityMandatory : R.string.address_city);
        txtCountry.setText(requiredFields ? R.string.address_countryMandatory : R.string.address_country);
    }

    /**
     * Fills the city from the postal code when the postal field loses focus. If nothing matches,
     * the city field keeps its current text.
     */
    private void autoCompleteAddress() {
        String postalCode = mEdAddressPostalCode.getText().toString().trim();
        String country = mEdAddessCountry.getText().toString().trim();
        // An empty country field is looked up as "France", so a bare postal code is still resolved
        // against that country.
        if(TextUtils.isEmpty(country)){
            country = "France";
        }
        String countryCode = Countries.getCountryCode(country);
        List<City> cities = CityDS.getInstance().findByPostalCode(postalCode, countryCode);
        // When several cities share the postal code, the first one returned wins; a null or empty
        // result leaves the city untouched.
        if(cities != null && !cities.isEmpty()){
            mEdAddessCity.setText(cities.get(0).getName());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Called from every constructor. It inflates the layout into this ScrollView, looks up every
     * child view and sets the font on each, then wires the listeners and the sex adapter. Only
     * after that does it mark the page initialised and push any stored values into the fields.
     */
    private void init(Context context) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout as the ScrollView's content, so the
        // findViewById calls below search it.
        layoutInflater.inflate(R.layout.profil_page_personal_data, this);

        errorLayout = (LinearLayout) findViewById(R.id.profile_error_layout);
        txtError = (TextView) findViewById(R.id.profile_error_textview);

        mEdFirstName = (EditText) findViewById(R.id.ed_firstname);
        mEdLastName = (EditText) findViewById(R.id.ed_lastname);
        mEdMaritalName = (EditText) findViewById(R.id.ed_maritalname);
        mEdBirthday = (EditText) findViewById(R.id.ed_birthday);
        rowSex = findViewById(R.id.sex_row);
        mSexSpinner = findViewById(R.id.sp_sex);
        mEdAddessNo = (EditText) findViewById(R.id.ed_adr_nunber);
        mEdAddessSteet = (EditText) findViewById(R.id.ed_adr_street);
        mEdAddressPostalCode = (EditText) findViewById(R.id.ed_adr_postal_code);
        mEdAddessCity = (EditText) findViewById(R.id.ed_adr_city);
        mEdAddessCountry = (EditText) findViewById(R.id.ed_adr_country);
        mEdJob = (EditText) findViewById(R.id.ed_job);

        mEdFirstName.setTypeface(Utils.getFontOpenSans(context));
        mEdLastName.setTypeface(Utils.getFontOpenSans(context));
        mEdMaritalName.setTypeface(Utils.getFontOpenSans(context));
        mEdBirthday.setTypeface(Utils.getFontOpenSans(context));
        mEdAddessNo.setTypeface(Utils.getFontOpenSans(context));
        mEdAddessSteet.setTypeface(Utils.getFontOpenSans(context));
        mEdAddressPostalCode.setTypeface(Utils.getFontOpenSans(context));
        mEdAddessCity.setTypeface(Utils.getFontOpenSans(context));
        mEdAddessCountry.setTypeface(Utils.getFontOpenSans(context));
        mEdJob.setTypeface(Utils.getFontOpenSans(context));

        mEdPhone = (EditText) findViewById(R.id.ed_phone);
        mEdPhone.setTypeface(Utils.getFontOpenSans(context));

        mEdPhonePrefix = (EditText) findViewById(R.id.ed_phone_prefix);
        mEdPhonePrefix.setTypeface(Utils.getFontOpenSans(context));

        // The phone prefix is never typed. Tapping it opens a country code dialog from a fresh
        // CountryCodePicker that is not attached to the layout.
        mEdPhonePrefix.setOnClickListener(v -> {
            CountryCodePicker ccp = new CountryCodePicker(getContext());
            ccp.launchCountrySelectionDialog();
            // The listener is registered after the dialog is launched; when a country is chosen,
            // its dialling code with a leading plus, such as "+33", replaces the prefix text.
            ccp.setOnCountryChangeListener(() -> {
                String code = ccp.getSelectedCountryCodeWithPlus();
                mEdPhonePrefix.setText(code);
            });
        });

        // When a lower address field gets focus, the page scrolls to an offset equal to its own
        // height; ScrollView clamps this to the bottom so the field stays visible above the
        // keyboard.
        mEdAddessCity.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                scrollTo(0, getHeight());
            }
        });

        mEdAddessSteet.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                scrollTo(0, getHeight());
            }
        });

        // The postal code field scrolls into view on focus, like the other address fields, and on
        // losing focus it triggers the city lookup.
        mEdAddressPostalCode.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                scrollTo(0, getHeight());
            }else{
                // Runs on every loss of focus, even if the postal code did not change, so a city
                // the user typed can be overwritten by the lookup.
                autoCompleteAddress();
            }
        });

        mEdAddessCountry.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                scrollTo(0, getHeight());
            }
        });

        // The country field acts as a picker. A tap while it already has focus hides the keyboard
        // and opens the list; the first tap is handled by the focus listener.
        mEdAddessCountry.setOnClickListener(v -> {
            if(v.hasFocus()) {
                hideKeyboard();
                openCountryPicker();
            }
        });

        // A view keeps one focus listener, so this one takes the place of the scrolling listener
        // set just above; gaining focus opens the country list instead.
        mEdAddessCountry.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus) {
                hideKeyboard();
                openCountryPicker();
            }
        });

        txtFirstName = (TextView) findViewById(R.id.txt_firstName);
        txtLastName = (TextView) findViewById(R.id.txt_lastName);
        txtMaritalName = (TextView) findViewById(R.id.txt_maritalName);
        txtBirthday = (TextView) findViewById(R.id.txt_birthday);
        txtPhone = (TextView) findViewById(R.id.txt_phone);
        txtFirstName.setTypeface(Utils.getFontOpenSans(context));
        txtLastName.setTypeface(Utils.getFontOpenSans(context));
        txtMaritalName.setTypeface(Utils.getFontOpenSans(context));
        txtBirthday.setTypeface(Utils.getFontOpenSans(context));
        txtPhone.setTypeface(Utils.getFontOpenSans(context));

        txtProfession =  findViewById(R.id.txt_profession);
        txtAddress =  findViewById(R.id.txt_address);
        txtPostalCode =  findViewById(R.id.txt_postalCode);
        txtCity =  findViewById(R.id.txt_city);
        txtCountry =  findViewById(R.id.txt_country);
        txtProfession.setTypeface(Utils.getFontOpenSans(context));
        txtAddress.setTypeface(Utils.getFontOpenSans(context));
        txtPostalCode.setTypeface(Utils.getFontOpenSans(context));
        txtCity.setTypeface(Utils.getFontOpenSans(context));
        txtCountry.setTypeface(Utils.getFontOpenSans(context));

        // The doctor views are looked up inside the card, so hiding the card with
        // setDoctorDetailsVisibility hides all of them at once.
        cardViewDoctor =  findViewById(R.id.card_view_doctor);
        infoChangeDoctor = cardViewDoctor.findViewById(R.id.img_info_change_doctor);
        labelDoctor =  cardViewDoctor.findViewById(R.id.lbl_doctor);
        labelDoctor.setTypeface(Utils.getFontOpenSans(context));
        txtDoctorName =  cardViewDoctor.findViewById(R.id.txt_doctor_name);
        txtDoctorName.setTypeface(Utils.getFontOpenSans(context));
        txtDoctorStatus =  cardViewDoctor.findViewById(R.id.txt_doctor_status);
        txtDoctorStatus.setTypeface(Utils.getFontOpenSans(context));
        btnChangeDoctor =  cardViewDoctor.findViewById(R.id.btn_changeDoctor);
        btnChangeDoctor.setTypeface(Utils.getFontOpenSans(context));

        rowEmail =  findViewById(R.id.row_email);
        rowMaritalName =  findViewById(R.id.row_maritalName);
        txtEmail =  rowEmail.findViewById(R.id.txt_email) ;
        txtEmail.setTypeface(Utils.getFontOpenSans(context));
        edEmail =  rowEmail.findViewById(R.id.ed_email) ;
        edEmail.setTypeface(Utils.getFontOpenSans(context));

        // Shows a single-button dialog explaining how the doctor is changed; it can only be closed
        // with its OK button.
        infoChangeDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener onClickListener =  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                };
                new AlertDialog.Builder(getContext())
                        .setCancelable(false)
                        .setMessage(R.string.info_change_doctor)
                        .setNeutralButton(R.string.ok, onClickListener)
                        .show();
            }
        });

        // Opens the doctor selection screen from this view's context. Nothing here reads a result
        // back; the caller updates the card through setDoctorName and setDoctorStatus.
        btnChangeDoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getContext().startActivity(new Intent(getContext(), SelectDoctorActivity.class));
            }
        });

        // Same pattern as the country field: the focus listener handles the first tap, and taps
        // while focused reopen the birthday request.
        mEdBirthday.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.hasFocus()) {
                    openBirthdayPicker();
                }
            }
        });

        mEdBirthday.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    openBirthdayPicker();
                }
            }
        });

        // The first entry of the sex array is a hint, drawn grey in the closed spinner. Positions
        // 1 and 2 map to FEMALE and MALE in validateInput and setSex.
        mSexSpinner.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.sex_dropdown_item, getResources().getStringArray(R.array.sex_array)){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v =  super.getView(position, convertView, parent);
                TextView txt = v.findViewById(R.id.txt);
                txt.setTypeface(Utils.getFontOpenSans(context));
                // the first entry is the hint
                if(position == 0){
                    txt.setTextColor(getResources().getColor(R.color.grey_hint));
                }
                return v;
            }
        });

        // The flag is set before initialiseValues, which calls setSex; setSex returns early unless
        // the flag is set, so this order lets the spinner selection be applied.
        isInitialised = true;
        initialiseValues();
    }

    /**
     * Besides closing the keyboard, this clears focus from the focused child. The country field
     * therefore loses focus before its picker opens, and can gain it again on the next tap.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing is done when the input method is inactive or no child has focus.
        if(imm.isActive() && getFocusedChild() != null){
            imm.hideSoftInputFromWindow(getFocusedChild().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            getFocusedChild().clearFocus();
        }
    }

    /**
     * Copies every backing value into its view, including the country, which is turned from a code
     * into a name. The birthday is left out; it is shown only through setBirthday or setPerson.
     */
    private void initialiseValues() {
        mEdFirstName.setText(mFirstName);
        mEdLastName.setText(mLastName);
        mEdMaritalName.setText(mMaritalName);
        mEdAddessNo.setText(mAddressNo);
        mEdAddessSteet.setText(mAddressSteet);
        mEdAddressPostalCode.setText(mAddressPostalCode);
        mEdAddessCity.setText(mAddressCity);
        // The stored country passes through getCountryName here, so this path expects a country
        // code.
        mEdAddessCountry.setText(Countries.getCountryName(mAddressCountry));
        mEdJob.setText(mJob);
        edEmail.setText(mEmail);
        setPhoneNumber(mPhone);
        setSex(mSex);
    }

    /**
     * Only hands the current birthday (possibly null) to the listener; the chosen date has to come
     * back through setBirthday to be shown and stored.
     */
    private void openBirthdayPicker(){
        if(mChoseBirthdayListener != null){
            mChoseBirthdayListener.onChoseBirthday(mBirthday);
        }
    }

    /**
     * Working state of the country dialog: the highlighted row, and the code of the last country
     * picked or set.
     */
    private int selectedCountryIndex;
    private String selectedCountryCode;

    /**
     * Builds a single-choice list of country names with the current field text preselected. OK
     * writes the chosen name back and, when the phone field is empty, sets the phone prefix to
     * that country's dialling code.
     */
    private void openCountryPicker() {
        List<String> countriesList = Countries.getNamesList();
        final String[] countries = new String[countriesList.size()];
        countriesList.toArray(countries);
        // indexOf returns -1 when the field text is not an exact list entry, such as an empty
        // field; the dialog then opens with no row checked.
        selectedCountryIndex = countriesList.indexOf(mEdAddessCountry.getText().toString().trim());
        new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setTitle(R.string.select_country)
                .setSingleChoiceItems(countries, selectedCountryIndex, (dialog, indexSelected) -> {
                    selectedCountryIndex = indexSelected;
                })
                .setPositiveButton(R.string.ok, (dialog, i) -> {
                    // With no row ever chosen, OK changes nothing.
                    if(selectedCountryIndex == -1) {
                        return;
                    }
                    String country = countries[selectedCountryIndex];
                    mEdAddessCountry.setText(country);
                    selectedCountryCode = Countries.getCountryCode(country);
                    // A typed phone number keeps its prefix; only an empty phone gets the new
                    // country's prefix, for example region "FR" gives "+33".
                    if(mEdPhone.getText().toString().isEmpty()) {
                        mEdPhonePrefix.setText("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(selectedCountryCode));
                    }
                    dialog.dismiss();
                })
                .setNeutralButton(R.string.cancel, (dialog, i) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Navigation happens only when validation succeeds; on failure validateInput has already shown
     * the error and moved focus.
     */
    @Override
    public void onClick(View view) {
        if(validateInput()){
            if(mNavigateListener != null) {
                mNavigateListener.onNavigateForward(mPosition);
            }
        }
    }

    /**
     * A null birthday clears the field text.
     */
    public void setBirthday(Calendar birthday){
        mBirthday = birthday;
        if(mBirthday != null){
            mEdBirthday.setText(formatter.format(birthday.getTime()));
        }else{
            mEdBirthday.setText("");
        }

    }

    /**
     * Fills the fields straight from the person without touching the backing values, so the
     * getters return the new data only after the next successful validateInput. A null person
     * changes nothing, and address fields are filled only when the person has an address.
     */
    public void setPerson(Person person){
        mPerson = person;
        if(mPerson != null){
            mEdFirstName.setText(mPerson.getFirstName());
            mEdLastName.setText(mPerson.getLastName());
            mEdMaritalName.setText(mPerson.getMaritalName());
            // A missing birthday leaves the text empty, and this sets only the text field,
            // not mBirthday, so getBirthday() on this page stays as set by setBirthday.
            mEdBirthday.setText(mPerson.getBirthday() != null ? formatter.format(mPerson.getBirthday()) : "");
            mEdJob.setText(mPerson.getProfession());
            edEmail.setText(mPerson.getEmail());
            // Without an address, the address fields keep whatever they showed before.
            if(mPerson.getAddress() != null){
                mEdAddessNo.setText(mPerson.getAddress().getNumber());
                mEdAddessSteet.setText(mPerson.getAddress().getStreet());
                mEdAddressPostalCode.setText(mPerson.getAddress().getPostalCode());
                mEdAddessCity.setText(mPerson.getAddress().getCity());
                mEdAddessCountry.setText(Countries.getCountryName(mPerson.getAddress().getCountry()));
            }
            setPhoneNumber(mPerson.getPhoneNumber());
        }
    }

    /**
     * Splits a full international number into the prefix field and the national digits field. When
     * parsing fails, the error is printed to stderr and both fields keep their previous text.
     */
    private void setPhoneNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // An empty default region means the number must carry its own "+country" code, so a
            // number without a leading plus fails to parse.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, "");
            int countryCode = numberProto.getCountryCode();
            long nationalNumber = numberProto.getNationalNumber();
            String prefix = "+" + countryCode;
            mEdPhonePrefix.setText(prefix);
            // The national number is a long, so the text has no leading zeros; "+33612345678"
            // becomes prefix "+33" and phone "612345678".
            mEdPhone.setText(String.valueOf(nationalNumber));
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
    }

    /**
     * An empty or null name hides the line instead of showing a blank row; setDoctorStatus below
     * follows the same rule.
     */
    public void setDoctorName(String name) {
        txtDoctorName.setText(name);
        txtDoctorName.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
    }

    public void setDoctorStatus(String status) {
        txtDoctorStatus.setText(status);
        txtDoctorStatus.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks last name, first name, birthday, sex, phone, email, then the address number, street,
     * postal code, city and country, in that order. It returns false at the first failure, after
     * showing the banner and marking that field. Only when all pass does it capture the values and
     * return true.
     */
    public boolean validateInput(){
        // Each mandatory check applies only when requiredFields is set; otherwise it just clears
        // any earlier error on that field.
        if(requiredFields && TextUtils.isEmpty(mEdLastName.getText())){
            showError(getResources().getString(R.string.error_lastname_required));
            mEdLastName.setError(getResources().getString(R.string.error_lastname_required));
            mEdLastName.requestFocus();
            return false;
        }else{
            hideError();
            mEdLastName.setError(null);
        }
        if(requiredFields && TextUtils.isEmpty(mEdFirstName.getText())){
            showError(getResources().getString(R.string.error_firstname_required));
            mEdFirstName.setError(getResources().getString(R.string.error_firstname_required));
            mEdFirstName.requestFocus();
            return false;
        }else{
            hideError();
            mEdFirstName.setError(null);
        }
        // This branch does not hide the banner, so any banner still shown stays up until a later
        // check hides it.
        if(requiredFields && TextUtils.isEmpty(mEdBirthday.getText())){
            showError(getResources().getString(R.string.error_birthday_required));
            mEdBirthday.setError(getResources().getString(R.string.error_birthday_required));
            mEdBirthday.requestFocus();
            return false;
        }else{
            mEdBirthday.setError(null);
        }

        // True only when first name, last name, email and birthday are all empty; the sex check
        // below is skipped for such a blank page.
        boolean isEmptyPersonal = TextUtils.isEmpty(mEdFirstName.getText()) &&
                TextUtils.isEmpty(mEdLastName.getText()) &&
                TextUtils.isEmpty(edEmail.getText()) &&
                TextUtils.isEmpty(mEdBirthday.getText());

        // Sex is required whenever its row is shown and any of those four fields has text, even
        // when requiredFields is false, because position 0 is the hint entry.
        if(rowSex.getVisibility() == VISIBLE && !isEmptyPersonal && mSexSpinner.getSelectedItemPosition() == 0){
            showError(getContext().getString(R.string.sex_is_required));
            mSexSpinner.requestFocus();
            return false;
        }

        // A non-empty phone is always checked, even when not required; an empty phone passes when
        // fields are optional.
        if(requiredFields && TextUtils.isEmpty(mEdPhone.getText())){
            showError(getResources().getString(R.string.error_phonenumber_required));
            mEdPhone.setError(getResources().getString(R.string.error_phonenumber_required));
            mEdPhone.requestFocus();
            return false;
        }else if(!TextUtils.isEmpty(mEdPhone.getText())){
            String phoneNumberInput = mEdPhone.getText().toString();
            // Prefix and digits are joined without a separator, so "+40" and "721234567" are
            // parsed as "+40721234567".
            String phoneNumber = mEdPhonePrefix.getText().toString() + phoneNumberInput;
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // Parsing with no default region relies on the prefix starting with "+"; an empty
                // prefix makes most inputs fail here and report an invalid number.
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, "");
                if(!phoneUtil.isValidNumber(numberProto)){
                    showError(getResources().getString(R.string.error_phonenumber_invalid));
                    mEdPhone.setError(getResources().getString(R.string.error_phonenumber_invalid));
                    return false;
                } else{
                    hideError();
                    mEdPhone.setError(null);
                }
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
                showError(getResources().getString(R.string.error_phonenumber_invalid));
                mEdPhone.setError(getResources().getString(R.string.error_phonenumber_invalid));
                return false;
            }
        }else{
            hideError();
            mEdPhone.setError(null);
        }

        // Email is checked only while its row is visible, so a hidden row never blocks validation.
        if(rowEmail.getVisibility() == View.VISIBLE){
            if(requiredFields && TextUtils.isEmpty(edEmail.getText())){
                showError(getResources().getString(R.string.email_required));
                edEmail.setError(getResources().getString(R.string.email_required));
                edEmail.requestFocus();
                return false;
            }else if(!TextUtils.isEmpty(edEmail.getText()) && !Utils.isValidEmail(edEmail.getText())){
                showError(getResources().getString(R.string.email_invalid));
                edEmail.setError(getResources().getString(R.string.email_invalid));
                edEmail.requestFocus();
                return false;
            }else{
                hideError();
                edEmail.setError(null);
            }
        }

        if(requiredFields && TextUtils.isEmpty(mEdAddessNo.getText())){
            showError(getResources().getString(R.string.address_number_required));
            mEdAddessNo.setError(getResources().getString(R.string.address_number_required));
            mEdAddessNo.requestFocus();
            return false;
        }else{
            hideError();
            mEdAddessNo.setError(null);
        }
        if(requiredFields && TextUtils.isEmpty(mEdAddessSteet.getText())){
            showError(getResources().getString(R.string.address_street_required));
            mEdAddessSteet.setError(getResources().getString(R.string.address_street_required));
            mEdAddessSteet.requestFocus();
            return false;
        }else{
            hideError();
            mEdAddessSteet.setError(null);
        }
        // Postal code must be non-empty when required, and any non-empty value must match the
        // format for the selected country.
        if(requiredFields && TextUtils.isEmpty(mEdAddressPostalCode.getText())){
            showError(getResources().getString(R.string.address_postal_code_required));
            mEdAddressPostalCode.setError(getResources().getString(R.string.address_postal_code_required));
            mEdAddressPostalCode.requestFocus();
            return false;
        }else if(!TextUtils.isEmpty(mEdAddressPostalCode.getText()) && !isPostalCodeValid()){
            showError(getResources().getString(R.string.postal_code_invalid));
            mEdAddressPostalCode.setError(getResources().getString(R.string.postal_code_invalid));
            mEdAddressPostalCode.requestFocus();
            return false;
        }else{
            hideError();
            mEdAddressPostalCode.setError(null);
        }

        if(requiredFields && TextUtils.isEmpty(mEdAddessCity.getText())){
            showError(getResources().getString(R.string.address_city_required));
            mEdAddessCity.setError(getResources().getString(R.string.address_city_required));
            mEdAddessCity.requestFocus();
            return false;
        }else{
            hideError();
            mEdAddessCity.setError(null);
        }
        if(requiredFields && TextUtils.isEmpty(mEdAddessCountry.getText())){
            showError(getResources().getString(R.string.address_country_required));
            mEdAddessCountry.setError(getResources().getString(R.string.address_country_required));
            mEdAddessCountry.requestFocus();
            return false;
        }else{
            hideError();
            mEdAddessCountry.setError(null);
        }

        // Captured only after every check passed; a failed validation leaves the previous backing
        // values in place.
        mFirstName = mEdFirstName.getText().toString().trim();
        mLastName = mEdLastName.getText().toString().trim();
        mMaritalName = mEdMaritalName.getText().toString().trim();
        mAddressNo = mEdAddessNo.getText().toString().trim();
        mAddressSteet = mEdAddessSteet.getText().toString().trim();
        mAddressPostalCode = mEdAddressPostalCode.getText().toString().trim();
        mAddressCity = mEdAddessCity.getText().toString().trim();
        // The country is stored as the displayed name; getAddressCountry converts it to a code.
        mAddressCountry = mEdAddessCountry.getText().toString().trim();
        mJob = mEdJob.getText().toString().trim();
        mEmail = edEmail.getText().toString().trim();
        String phoneNumberInput = mEdPhone.getText().toString().trim();
        // No prefix is stored without a number, so an empty phone field leaves mPhone as "".
        mPhone = phoneNumberInput.isEmpty() ? "" : mEdPhonePrefix.getText().toString().trim() + phoneNumberInput;

        // Spinner positions map to values as 1 to FEMALE and 2 to MALE; the hint at 0 and any
        // other position give null.
        switch(mSexSpinner.getSelectedItemPosition()){
            case 1: mSex = Sex.FEMALE; break;
            case 2: mSex = Sex.MALE; break;
            case 0:
            default: mSex = null;
        }

        return true;
    }

    /**
     * Only France and Belgium have a format here: "75001" passes for a FR code (five digits) and
     * fails for a BE code, which needs four digits such as "1000".
     */
    private boolean isPostalCodeValid(){
        String countryCode = Countries.getCountryCode(mEdAddessCountry.getText().toString());
        // The country code is found from the name in the field; a null code skips both format
        // rules.
        if(countryCode != null && countryCode.contains("FR")){
            String postalCode = mEdAddressPostalCode.getText().toString();
            return postalCode.matches("[0-9]+") && postalCode.length() == 5;
        }
        if(countryCode != null && countryCode.contains("BE")){
            String postalCode = mEdAddressPostalCode.getText().toString();
            return postalCode.matches("[0-9]+") && postalCode.length() == 4;
        }
        // Any other country, or a name with no known code, accepts any postal code.
        return true;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getMaritalName() {
        return mMaritalName;
    }

    /**
     * Built from mBirthday, so a date shown only through setPerson is not returned here.
     */
    public Date getBirthday() {
        if(mBirthday != null){
            return mBirthday.getTime();
        }else {
            return null;
        }
    }

    public String getAddressNo() {
        return mAddressNo;
    }

    public String getAddressSteet() {
        return mAddressSteet;
    }

    public String getAddressPostalCode() {
        return mAddressPostalCode;
    }

    public String getAddressCity() {
        return mAddressCity;
    }

    /**
     * Turns the stored name back into a code, so the value matches what setAddressCountry accepts.
     */
    public String getAddressCountry() {
        return Countries.getCountryCode(mAddressCountry);
    }

    public String getJob() {
        return mJob;
    }

    /**
     * Never returns null: before any phone is set or validated, this gives "".
     */
    public String getPhone() {
        return mPhone == null ? "" : mPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public Sex getSex() {
        return mSex;
    }

    /**
     * The value is stored before the initialised check, so it is still kept even when the spinner
     * is not updated.
     */
    public void setSex(Sex sex) {
        mSex = sex;
        if(!isInitialised) return;
        int sp;
        if(sex == null){
            sp = 0;
        }else if(sex == Sex.FEMALE){
            sp = 1;
        }else{
            sp = 2;
        }
        // Inverse of the mapping in validateInput: null selects the hint, FEMALE position 1, and
        // any other value position 2.
        mSexSpinner.setSelection(sp);
    }

    /**
     * Like the other simple setters, this stores the value and writes it to the field only once
     * the page is initialised; the stored value is what the getter returns until the next
     * validation.
     */
    public void setFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
        if(isInitialised) {
            mEdFirstName.setText(mFirstName);
        }
    }

    public void setLastName(String mLastName) {
        this.mLastName = mLastName;
        if(isInitialised) {
            mEdLastName.setText(mLastName);
        }
    }

    public void setMaritalName(String mMaritalName) {
        this.mMaritalName = mMaritalName;
        if(isInitialised) {
            mEdMaritalName.setText(mMaritalName);
        }
    }

    public void setAddressNo(String mAddressNo) {
        this.mAddressNo = mAddressNo;
        if(isInitialised) {
            mEdAddessNo.setText(mAddressNo);
        }
    }

    public void setAddressSteet(String mAddressSteet) {
        this.mAddressSteet = mAddressSteet;
        if(isInitialised) {
            mEdAddessSteet.setText(mAddressSteet);
        }
    }

    public void setAddressPostalCode(String mAddressPostalCode) {
        this.mAddressPostalCode = mAddressPostalCode;
        if(isInitialised) {
            mEdAddressPostalCode.setText(mAddressPostalCode);
        }
    }

    public void setAddressCity(String mAddressCity) {
        this.mAddressCity = mAddressCity;
        if(isInitialised) {
            mEdAddessCity.setText(mAddressCity);
        }
    }

    /**
     * Takes a country code and stores its display name. An empty or null code is ignored, leaving
     * the previous country in place.
     */
    public void setAddressCountry(String countryCode) {
        if(TextUtils.isEmpty(countryCode)) return;
        mAddressCountry = Countries.getCountryName(countryCode);
        selectedCountryCode = countryCode;
        if(isInitialised) {
            mEdAddessCountry.setText(mAddressCountry);
            // Unlike the country dialog, the prefix is filled here only when fields are required
            // and the phone is still empty.
            if(requiredFields && mEdPhone.getText().toString().isEmpty()) {
                mEdPhonePrefix.setText("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(selectedCountryCode));
            }
        }
    }

    public void setJob(String mJob) {
        this.mJob = mJob;
        if(isInitialised) {
            mEdJob.setText(mJob);
        }
    }

    /**
     * The full number is stored as given, and the fields are refreshed only if it parses; on
     * failure the getter still returns this value.
     */
    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
        if(isInitialised) {
            setPhoneNumber(mPhone);
        }
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
        if(isInitialised) {
            edEmail.setText(mEmail);
        }
    }

    /**
     * Hides or shows the whole doctor card, including the change button and the info icon.
     */
    public void setDoctorDetailsVisibility(int visibility) {
        cardViewDoctor.setVisibility(visibility);
    }

    public void setEmailRowVisibility(int visibility) {
        rowEmail.setVisibility(visibility);
    }
    public void setMaritalNameRowVisibility(int visibility) {
        rowMaritalName.setVisibility(visibility);
    }

    /**
     * An empty or null message hides the banner instead of showing an empty one.
     */
    private void showError(String error){
        if(error == null || error.isEmpty()){
            hideError();
        }else{
            txtError.setText(error);
            errorLayout.setVisibility(View.VISIBLE);
        }

    }

    private void hideError(){
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Called with the current birthday, or null when none is set, whenever the birthday field is
     * tapped or focused. The implementer is expected to return the chosen date through
     * setBirthday.
     */
    public interface OnChoseBirthdayListener{
        void onChoseBirthday(Calendar birthday);
    }
}
