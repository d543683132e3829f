/*
 * Fills the fragment's ButterKnife-annotated fields. The constructor looks up both views in the
 * inflated layout, failing when either is missing or of the wrong type, and reads the string
 * resource. unbind clears the view fields once.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.calmevan.wistim.R;

public class DoctorInfoFilesFragment_ViewBinding implements Unbinder {
    private DoctorInfoFilesFragment target;

    public DoctorInfoFilesFragment_ViewBinding(DoctorInfoFilesFragment target, View source) {
        this.target = target;

        target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
        target.textNoResults = Utils.findRequiredViewAsType(source, R.id.txt_no_results, "field 'textNoResults'", TextView.class);
        target.strNoInternetConnection = source.getContext().getResources().getString(R.string.info_no_internet_connection);
    }

    @Override
    public void unbind() {
        DoctorInfoFilesFragment target = this.target;
        // A second unbind call throws, because target is cleared on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Only the view references are cleared. strNoInternetConnection keeps its value.
        target.listView = null;
        target.textNoResults = null;
    }
}
