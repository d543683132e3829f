/*
 * Connects FillConjointInfoDialog to its views. The constructor looks up each required view under
 * the given root and stores the four input views in the dialog's fields. It also routes clicks
 * from the cancel view, the OK view and two birthday views to the dialog's handlers. unbind
 * reverses this once, clearing the fields and listeners so the views no longer refer to the
 * dialog.
 */
package ro.calmevan.wistim.alerts;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;

import ro.calmevan.wistim.R;

public class FillConjointInfoDialog_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, so a second unbind call finds it null and throws.
   */
  private FillConjointInfoDialog target;

  private View birthdayView;
  private View cancelView;
  private View okView;
  private View birthdayTextInputView;

  public FillConjointInfoDialog_ViewBinding(FillConjointInfoDialog target, View source) {
    this.target = target;

    target.conjointPhoto = Utils.findRequiredViewAsType(source, R.id.alert_conjoint_info_photo, "field 'conjointPhoto'", ImageView.class);
    target.lastName = Utils.findRequiredViewAsType(source, R.id.alert_conjoint_info_name, "field 'lastName'", TextInputEditText.class);
    target.firstName = Utils.findRequiredViewAsType(source, R.id.alert_conjoint_info_surname, "field 'firstName'", TextInputEditText.class);
    // The birthday field is both a bound field and a click source, so it is looked up once and
    // then cast.
    View view = Utils.findRequiredView(source, R.id.alert_conjoint_info_birthday, "field 'birthday' and method 'onBirthdayClicked'");
    target.birthday = Utils.castView(view, R.id.alert_conjoint_info_birthday, "field 'birthday'", TextInputEditText.class);
    birthdayView = view;
    // Debouncing listeners ignore clicks that arrive in quick succession, so a fast double tap
    // reaches the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBirthdayClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.fill_conjoint_info_cancel, "method 'onCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.fill_conjoint_info_ok, "method 'onConfirm'");
    okView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirm();
      }
    });
    // A second view also opens the picker, so tapping either view leads to onBirthdayClicked.
    view = Utils.findRequiredView(source, R.id.alert_conjoint_birtday_text_input, "method 'onBirthdayClicked'");
    birthdayTextInputView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBirthdayClicked();
      }
    });
  }

  @Override
  public void unbind() {
    FillConjointInfoDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.conjointPhoto = null;
    target.lastName = null;
    target.firstName = null;
    target.birthday = null;

    // Listeners are removed as well as references, because they keep the dialog reachable from the
    // views.
    birthdayView.setOnClickListener(null);
    birthdayView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    okView.setOnClickListener(null);
    okView = null;
    birthdayTextInputView.setOnClickListener(null);
    birthdayTextInputView = null;
  }
}
