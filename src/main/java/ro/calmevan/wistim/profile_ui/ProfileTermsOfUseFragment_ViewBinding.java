/*
 * Looks up the six views of the terms-of-use layout by id, assigns them to the fragment's fields,
 * and clears those fields again on unbind. The constructor fails through findRequiredViewAsType if
 * a view is missing or has another type. Unbind works only once; a second call throws.
 */
package ro.calmevan.wistim.profile_ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.calmevan.wistim.R;

public class ProfileTermsOfUseFragment_ViewBinding implements Unbinder {
  private ProfileTermsOfUseFragment target;

  public ProfileTermsOfUseFragment_ViewBinding(ProfileTermsOfUseFragment target, View source) {
    this.target = target;

    // Each lookup checks both that the view exists and its type; the quoted string names the field
    // in any error message.
    target.cbNewsletter = Utils.findRequiredViewAsType(source, R.id.cb_newsletter, "field 'cbNewsletter'", AppCompatCheckBox.class);
    target.cbGdpr = Utils.findRequiredViewAsType(source, R.id.cb_gdpr, "field 'cbGdpr'", AppCompatCheckBox.class);
    target.confidentialityPolicyTextView = Utils.findRequiredViewAsType(source, R.id.confidentiality_policy, "field 'confidentialityPolicyTextView'", TextView.class);
    target.cbTermsOfUse = Utils.findRequiredViewAsType(source, R.id.cb_terms_of_use, "field 'cbTermsOfUse'", AppCompatCheckBox.class);
    target.termsOfUseTextView = Utils.findRequiredViewAsType(source, R.id.txt_terms_of_use, "field 'termsOfUseTextView'", TextView.class);
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'btnNext'", Button.class);
  }

  @Override
  public void unbind() {
    ProfileTermsOfUseFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a repeated unbind hits the IllegalStateException above.
    this.target = null;

    target.cbNewsletter = null;
    target.cbGdpr = null;
    target.confidentialityPolicyTextView = null;
    target.cbTermsOfUse = null;
    target.termsOfUseTextView = null;
    target.btnNext = null;
  }
}
