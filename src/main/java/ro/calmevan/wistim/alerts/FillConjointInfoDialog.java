/*
 * Shows a modal form for editing the conjoint held in WistimApp.profile: first name, last name and
 * a birthday chosen from a date picker. The views are bound and filled from the profile the first
 * time onStart runs for a view, and they are unbound in onDestroyView. Confirming copies the form
 * into the shared Person and then posts the whole profile to the server. On success the optional
 * OnOkClicked listener runs and the dialog closes; on failure an alert is shown and the dialog
 * stays open.
 */
package ro.calmevan.wistim.alerts;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.Date;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Person;
import ro.calmevan.wistim.retrofit.RetrofitClient;
import ro.calmevan.wistim.services.UpdateProfileService;
import ro.calmevan.wistim.services.requests.UpdateProfileRequest;
import ro.calmevan.wistim.utils.AlertUtils;
import ro.calmevan.wistim.utils.ProfilePhotos;
import ro.calmevan.wistim.utils.Utils;

public class FillConjointInfoDialog extends DialogFragment {
    private static final String TAG = "FillConjointInfoDialog";

    /**
     * Called on the handler's thread after the server accepts the update, just before the dialog
     * dismisses itself.
     */
    public interface OnOkClicked {
        void onOkClicked();
    }

    private Unbinder unbinder;

    @BindView(R.id.alert_conjoint_info_photo)
    ImageView conjointPhoto;
    @BindView(R.id.alert_conjoint_info_name)
    TextInputEditText lastName;
    @BindView(R.id.alert_conjoint_info_surname)
    TextInputEditText firstName;
    @BindView(R.id.alert_conjoint_info_birthday)
    TextInputEditText birthday;

    /**
     * Working copies of the form. The names are read from the text fields on confirm, but
     * birthdayValue is set only from the profile or the date picker and is never parsed from the
     * birthday text.
     */
    String lastNameValue;
    String firstNameValue;
    Date birthdayValue;

    private OnOkClicked onOkClicked;

    public void setOnOkClicked(OnOkClicked onOkClicked) {
        this.onOkClicked = onOkClicked;
    }

    /**
     * Created with the looper of the thread that constructs the fragment. The request callbacks
     * post here so that listener and dialog calls run on that thread, not on the thread that
     * completes the future.
     */
    private Handler handler = new Handler();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setView(R.layout.layout_fill_conjoint_info_alert)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Taps outside the dialog don't close the form; the back button still can.
        getDialog().setCanceledOnTouchOutside(false);
        // super.onStart() shows the dialog, which inflates the layout given to setView, so the
        // views can be bound only after that call. The null check stops later onStart calls, such
        // as after returning from the background, from binding again and overwriting what was
        // typed.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this, getDialog());
            setupScreen();
        }
    }

    private void setupScreen() {
        Person conjoint = WistimApp.profile.getConjoint();
        ProfilePhotos.loadProfilePhoto(requireContext(), conjointPhoto, true);
        firstNameValue = conjoint.getFirstName();
        lastNameValue = conjoint.getLastName();
        birthdayValue = conjoint.getBirthday();
        if (firstNameValue != null) {
            firstName.setText(firstNameValue);
        }
        if (lastNameValue != null) {
            lastName.setText(lastNameValue);
        }
        if (birthdayValue != null) {
            birthday.setText(WSUtils.newDateFormatter().format(birthdayValue));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the binder lets the next onStart rebind and refill the form if the view is
        // created again.
        unbinder.unbind();
        unbinder = null;
    }

    @OnClick(R.id.fill_conjoint_info_cancel)
    public void onCancel() {
        dismiss();
    }

    @OnClick(R.id.fill_conjoint_info_ok)
    public void onConfirm() {
        firstNameValue = firstName.getText().toString();
        lastNameValue = lastName.getText().toString();
        if (valuesAreCorrect()) {
            saveValuesToCurrentProfile();
            sendValuesToServer();
        }
    }

    // Requires both names and a birthday; the conjoint must be older than 18 years (6570 days)
    private boolean valuesAreCorrect() {
        boolean valuesAreCorrect = false;
        // If a name is empty or the birthday is missing, this returns false with no alert. The age
        // check is strict, so exactly 6570 days also fails.
        if (!firstNameValue.isEmpty() && !lastNameValue.isEmpty() && birthdayValue != null) {
            valuesAreCorrect = Utils.daysBetween(birthdayValue, new Date()) > 6570;
            if (!valuesAreCorrect) {
                AlertUtils.displayAlert(requireContext(), R.string.error_birthday_less_18, (dialog, whichButton) -> {

                });
            }
        }
        return valuesAreCorrect;
    }

    private void saveValuesToCurrentProfile() {
        // This writes into the shared profile object before the request, so the local profile
        // keeps the new values even if the server call fails.
        Person conjoint = WistimApp.profile.getConjoint();
        conjoint.setFirstName(firstNameValue);
        conjoint.setLastName(lastNameValue);
        conjoint.setBirthday(birthdayValue);
    }

    private void sendValuesToServer() {
        String tokenValue = WistimApp.connection.getToken();
        UpdateProfileService webServiceApiService = RetrofitClient.getClient().create(UpdateProfileService.class);
        // The request carries the whole profile, including the Person just changed, not only the
        // conjoint fields.
        webServiceApiService.updateProfile(new UpdateProfileRequest(tokenValue, WistimApp.profile))
                .thenAccept(body -> {
                    handler.post(() -> {
                        if (this.onOkClicked != null) {
                            this.onOkClicked.onOkClicked();
                        }
                        dismiss();
                    });
                })
                .exceptionally(ex -> {
                    Log.e(TAG, ex.getMessage());
                    handler.post(() -> {
                        // The dialog may already be gone when the failure arrives; in that case
                        // the error is only logged.
                        if (getDialog() != null) {
                            AlertUtils.displayAlert(getDialog().getContext(), R.string.request_failed, (dialog, whichButton) -> {

                            });
                        }
                    });
                    return null;
                });
    }

    @OnClick({R.id.alert_conjoint_info_birthday, R.id.alert_conjoint_birtday_text_input})
    public void onBirthdayClicked() {
        openBirthdayPicker();
    }

    private void openBirthdayPicker() {
        Calendar currentDate;
        // With no birthday yet, the picker opens on today's date.
        if (birthdayValue == null) {
            currentDate = Calendar.getInstance();
        } else {
            currentDate = Calendar.getInstance();
            currentDate.setTime(birthdayValue);
        }
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // Calendar and the picker both count months from 0, so picking 5 March 1990 calls
                // set(1990, 2, 5). The time of day stays the current one.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                birthdayValue = calendar.getTime();
                birthday.setText(WSUtils.newDateFormatter().format(birthdayValue));
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show(getParentFragmentManager(), "datePicker");
    }
}
