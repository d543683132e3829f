/*
 * Connects SplashScreenActivity's three progress fields to their views by id and clears them
 * again. The one-argument constructor searches the activity window's decor view, and each lookup
 * requires a view of the given type to exist. unbind() nulls the fields and drops the target, so a
 * second call throws IllegalStateException.
 */
package ro.calmevan.wistim;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SplashScreenActivity_ViewBinding implements Unbinder {
  private SplashScreenActivity target;

  public SplashScreenActivity_ViewBinding(SplashScreenActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SplashScreenActivity_ViewBinding(SplashScreenActivity target, View source) {
    this.target = target;

    target.progressLayout = Utils.findRequiredViewAsType(source, R.id.ll_progress, "field 'progressLayout'", LinearLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.progressMessage = Utils.findRequiredViewAsType(source, R.id.txt_progress_message, "field 'progressMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    SplashScreenActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressLayout = null;
    target.progressBar = null;
    target.progressMessage = null;
  }
}
