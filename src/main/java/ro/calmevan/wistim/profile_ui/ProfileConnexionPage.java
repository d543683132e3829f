/*
 * Custom layout for the credentials form: email, password and password confirmation. validateInput
 * checks the fields in a fixed order and stops at the first problem, showing its message in a
 * single error view and focusing the field at fault. When the email differs from the last accepted
 * one, it asks the server whether the address is in use and blocks until the answer arrives. The
 * Next button runs the validation and, if it passes, calls the navigation listener with this
 * page's position. The accepted email and password are kept in mEmail and mSecret for the fragment
 * to read.
 */
package ro.calmevan.wistim.profile_ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java9.util.concurrent.CompletableFuture;

import retrofit2.Retrofit;
import ro.calmevan.wistim.R;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.CheckMailService;
import ro.calmevan.wistim.services.requests.CheckMailRequest;
import ro.calmevan.wistim.services.responses.CheckMailResponse;
import ro.calmevan.wistim.utils.Security;
import ro.calmevan.wistim.utils.Utils;

public class ProfileConnexionPage extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "ProfileConnexionPage";
    private int mPosition;

    private NavigationListener mNavigateListener;

    private TextView errorTextView;
    private TextInputEditText mTxtEmail;
    private TextInputEditText mTxtPassword;
    private TextInputEditText mTxtPasswordConfirmation;
    private TextInputLayout emailTxtInputLayout;
    private TextInputLayout passwordTxtInputLayout;
    private TextInputLayout confirmationPasswordTxtInputLayout;
    private Button mBtnNext;
    private String mEmail;
    private String mSecret;
    ColorStateList colorStateList;
    /**
     * The flag is reset only when the email changes, so re-validating an unchanged email reuses
     * the previous answer.
     */
    boolean mailInUse =false;
    /**
     * There are two states, checked and unchecked. init replaces the checked colour with the
     * accent colour; the unchecked one stays red.
     */
    int[][] states=new int[][]{
            new int[]{android.R.attr.state_checked},
            new int[]{-android.R.attr.state_checked}
    };
    int[] stateColors=new int[]{
            Color.RED,
            Color.RED
    };

    public ProfileConnexionPage(Context context) {
        super(context);
        this.init(context);
    }

    public ProfileConnexionPage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public ProfileConnexionPage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.profil_page_connexion, this);
        // The accent colour is written into the array before the ColorStateList is built from it.
        stateColors[0]= ContextCompat.getColor(context, R.color.color_accent_prod);
        colorStateList=new ColorStateList(states,stateColors);
        this.mTxtEmail = (TextInputEditText) this.findViewById(R.id.txt_email);
        this.emailTxtInputLayout=(TextInputLayout) this.findViewById(R.id.email_text_input_layout);
        this.mTxtPassword = (TextInputEditText) this.findViewById(R.id.txt_password);
        this.passwordTxtInputLayout=(TextInputLayout) this.findViewById(R.id.password_text_input_layout);
        this.mTxtPasswordConfirmation = (TextInputEditText) this.findViewById(R.id.txt_password_confirmation);
        this.confirmationPasswordTxtInputLayout=(TextInputLayout) this.findViewById(R.id.confirmation_password_text_input_layout);
        errorTextView=(TextView) this.findViewById(R.id.create_account_error_textview);
        this.mBtnNext = (Button) this.findViewById(R.id.btn_next);
        this.mTxtEmail.setTypeface(Utils.getFontOpenSans(context));
        this.mTxtPassword.setTypeface(Utils.getFontOpenSans(context));
        this.mTxtPasswordConfirmation.setTypeface(Utils.getFontOpenSans(context));
        this.mBtnNext.setTypeface(Utils.getFontOpenSans(context));
        this.mBtnNext.setOnClickListener(this);
        // The Done key on the confirmation field only hides the keyboard and consumes the action;
        // it does not validate or navigate.
        this.mTxtPasswordConfirmation.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId== EditorInfo.IME_ACTION_DONE){
                hideKeyboard();
                return true;
            }
            return false;
        });
    }

    public void setNavigationListener(NavigationListener navigateListener, int position) {
        this.mNavigateListener = navigateListener;
        this.mPosition = position;
    }

    private void hideKeyboard(){
        InputMethodManager inputMethodManager =(InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getFocusedChild returns the direct child that holds focus. Without one there is no
        // window token to hide the keyboard with, so nothing happens.
        if(inputMethodManager.isActive() && this.getFocusedChild()!=null){
            inputMethodManager.hideSoftInputFromWindow(this.getFocusedChild().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            this.getFocusedChild().clearFocus();
        }
    }

    void hideKeyboardAndNavigateForwardIfValidInput(){
        hideKeyboard();
        if(this.validateInput()){
            if(this.mNavigateListener != null)
                this.mNavigateListener.onNavigateForward(mPosition);
        }
    }

    @Override
    public void onClick(View v) {
        this.hideKeyboardAndNavigateForwardIfValidInput();
    }

    /**
     * Each check shows its message, focuses the field and returns false. hideError between stages
     * clears the message once the earlier checks have passed.
     */
    public boolean validateInput(){
        if(TextUtils.isEmpty(this.mTxtEmail.getText())){
            String errorText=getResources().getString(R.string.email_required);
            showError(errorText);
            this.mTxtEmail.requestFocus();
            return false;
        }
        if(!Utils.isValidEmail(this.mTxtEmail.getText())){
            String errorText=getResources().getString(R.string.email_invalid);
            showError(errorText);
            this.mTxtEmail.requestFocus();
            return false;
        }
        hideError();
        if(TextUtils.isEmpty(this.mTxtPassword.getText())){
            String errorText=getResources().getString(R.string.password_required);
            showError(errorText);
            this.mTxtPassword.requestFocus();
            return false;
        }
        if(!Security.isPasswordValid(this.mTxtPassword.getText().toString())){
            String errorText=getResources().getString(R.string.password_invalid_criteria);
            showError(errorText);
            this.mTxtPassword.requestFocus();
            return false;
        }
        hideError();
        if(TextUtils.isEmpty(this.mTxtPasswordConfirmation.getText())){
            String errorText=getResources().getString(R.string.password_confirmation_required);
            showError(errorText);
            this.mTxtPasswordConfirmation.requestFocus();
            return false;
        }
        hideError();
        // Both sides are trimmed before comparing, so "abc " and "abc" match, while mSecret keeps
        // the password exactly as typed.
        if(!this.mTxtPassword.getText().toString().trim().equals(this.mTxtPasswordConfirmation.getText().toString().trim())){
            String errorText=getResources().getString(R.string.pass_confirmation_not_matching);
            showError(errorText);
            this.mTxtPasswordConfirmation.requestFocus();
            return false;
        }
        hideError();
        String emailValue=this.mEmail;
        this.mEmail=this.mTxtEmail.getText().toString().trim();
        this.mSecret=this.mTxtPassword.getText().toString();
        //check mail in use if changed
        if(!this.mEmail.equals(emailValue)) {
            mailInUse =false;
            Retrofit retrofitClient = RetrofitClient.getClient();
            CheckMailService checkMailService = retrofitClient.create(CheckMailService.class);
            CheckMailRequest checkMailRequest = new CheckMailRequest(this.mEmail);
            // whenComplete sets the flag only for a normal response with status InUse and logs a
            // failure. handle maps every outcome to null, so join does not throw, but join still
            // blocks the calling thread until the request completes.
            CompletableFuture<CheckMailResponse> response = checkMailService.checkMail(checkMailRequest);
            response.whenComplete((res, th) -> {
                if (!response.isCompletedExceptionally()) {
                    if (res.getStatus() == CheckMailResponse.Status.InUse) {
                        mailInUse = true;
                    }
                } else
                    Log.e(TAG, th.getMessage());
            }).handle((res, th) -> null).join();
        }
        // A failed request leaves mailInUse false, so validation passes in that case.
        if(mailInUse) {
            String errorText=getResources().getString(R.string.email_in_use);
            showError(errorText);
            this.mTxtEmail.requestFocus();
            return false;
        }
        //end of check mail in use
        return true;
    }

    public String getEmail(){
        return this.mEmail;
    }

    public String getSecret(){
        return this.mSecret;
    }

    /**
     * Setting mEmail here makes it the baseline for the changed-email check in validateInput.
     */
    public void setEmail(String email){
        this.mEmail=email;
        this.mTxtEmail.setText(email);
    }

    /**
     * Only the password field is filled; the confirmation stays empty, so validateInput will still
     * ask for it.
     */
    public void setSecret(String secret){
        this.mSecret=secret;
        this.mTxtPassword.setText(secret);
    }

    private void showError(String errorText){
        this.errorTextView.setText(errorText);
        this.errorTextView.setVisibility(TextView.VISIBLE);
    }

    private void hideError(){
        // INVISIBLE keeps the space of the error view in the layout, so the form does not shift
        // when messages appear.
        this.errorTextView.setVisibility(TextView.INVISIBLE);
    }
}
