/*
 * Binds ConnectionActivity's logo and two buttons from a view tree into its fields and routes logo
 * touches to onLogoTouch; unbind reverses this.
 */
package ro.calmevan.wistim;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ConnectionActivity_ViewBinding implements Unbinder {
  private ConnectionActivity target;

  private View imgLogoView;

  public ConnectionActivity_ViewBinding(ConnectionActivity target) {
    // Uses the window's decor view as the root to search.
    this(target, target.getWindow().getDecorView());
  }

  public ConnectionActivity_ViewBinding(final ConnectionActivity target, View source) {
    this.target = target;

    View view;
    // A required view throws when the id is missing, and the description names the field in that
    // error.
    view = Utils.findRequiredView(source, R.id.img_logo, "field 'img_logo' and method 'onLogoTouch'");
    target.img_logo = Utils.castView(view, R.id.img_logo, "field 'img_logo'", ImageView.class);
    // Kept so that unbind can remove the touch listener.
    imgLogoView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touchedView, MotionEvent event) {
        return target.onLogoTouch(touchedView, event);
      }
    });
    target.btn_createProfile = Utils.findRequiredViewAsType(source, R.id.btn_createProfile, "field 'btn_createProfile'", Button.class);
    target.btn_login = Utils.findRequiredViewAsType(source, R.id.btn_login, "field 'btn_login'", Button.class);
  }

  @Override
  public void unbind() {
    ConnectionActivity target = this.target;
    // target is cleared first, so a second unbind throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.img_logo = null;
    target.btn_createProfile = null;
    target.btn_login = null;

    imgLogoView.setOnTouchListener(null);
    imgLogoView = null;
  }
}
