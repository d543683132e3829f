/*
 * Connects ChangePasswordFragment's annotated fields and click handlers to the views under a given
 * root. The constructor looks up each view by id, assigns it to the target's field and attaches
 * listeners that call onForgotPassword and onValidateClick. unbind reverses every step and clears
 * the target, so a second call fails instead of silently repeating.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ro.calmevan.wistim.R;

public class ChangePasswordFragment_ViewBinding implements Unbinder {
  private ChangePasswordFragment target;

  /**
   * The clickable views are kept so that unbind can remove their listeners later.
   */
  private View view7f0a0426;

  private View view7f0a00e8;

  public ChangePasswordFragment_ViewBinding(final ChangePasswordFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup is required, and the description string names the field or method when the id is
    // absent from the layout.
    target.currentPasswordLayout = Utils.findRequiredViewAsType(source, R.id.ti_current_password, "field 'currentPasswordLayout'", TextInputLayout.class);
    target.currentPasswordEdit = Utils.findRequiredViewAsType(source, R.id.ed_current_password, "field 'currentPasswordEdit'", TextInputEditText.class);
    target.newPasswordLayout = Utils.findRequiredViewAsType(source, R.id.ti_new_password, "field 'newPasswordLayout'", TextInputLayout.class);
    target.newPasswordEdit = Utils.findRequiredViewAsType(source, R.id.ed_new_password, "field 'newPasswordEdit'", TextInputEditText.class);
    target.newPasswordConfirmationLayout = Utils.findRequiredViewAsType(source, R.id.ti_new_password_confirmation, "field 'newPasswordConfirmationLayout'", TextInputLayout.class);
    target.newPasswordConfirmationEdit = Utils.findRequiredViewAsType(source, R.id.ed_new_password_confirmation, "field 'newPasswordConfirmationEdit'", TextInputEditText.class);
    target.errorMessageView = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.txt_forgotPassword, "method 'onForgotPassword'");
    view7f0a0426 = view;
    // A debouncing listener filters rapid repeat taps, so a quick double tap does not start two
    // requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgotPassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.button, "method 'onValidateClick'");
    view7f0a00e8 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onValidateClick();
      }
    });
  }

  @Override
  public void unbind() {
    ChangePasswordFragment target = this.target;
    // The target is cleared before anything else, so a repeated unbind throws instead of nulling
    // the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.currentPasswordLayout = null;
    target.currentPasswordEdit = null;
    target.newPasswordLayout = null;
    target.newPasswordEdit = null;
    target.newPasswordConfirmationLayout = null;
    target.newPasswordConfirmationEdit = null;
    target.errorMessageView = null;

    // Removing the listeners drops the views' references to the fragment.
    view7f0a0426.setOnClickListener(null);
    view7f0a0426 = null;
    view7f0a00e8.setOnClickListener(null);
    view7f0a00e8 = null;
  }
}
