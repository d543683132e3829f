// A stand-in for androidx.databinding:viewbinding's ViewBinding interface, because no registry
// serves that artifact; the image cropper's generated binding classes implement it.
package androidx.viewbinding;

import android.view.View;

/**
 * A generated binding: the views of one layout, reached from its root view.
 */
public interface ViewBinding {
    View getRoot();
}
