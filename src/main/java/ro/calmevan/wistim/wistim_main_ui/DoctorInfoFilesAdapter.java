/*
 * Feeds a ListView with one row per shared document, showing its title in the Open Sans font. Rows
 * come from the list last passed to setItems, which starts empty. The row's TextView is cached in
 * the view's tag, so a recycled row skips the lookup.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.data_model.DoctorInfoFile;
import ro.calmevan.wistim.utils.Utils;

/**
 * List adapter for the documents the doctor shared; each row shows the document's title.
 */
public class DoctorInfoFilesAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<DoctorInfoFile> items;

    public DoctorInfoFilesAdapter(Context context) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        // Starting with an empty list lets getCount return 0 before setItems is first called.
        this.items = new ArrayList<>();
    }

    /**
     * The list is held by reference and shown at once.
     */
    public void setItems(List<DoctorInfoFile> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DoctorInfoFile getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the documents' own ids, so item callbacks report the document id rather than
        // the position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView titleTextView;
        if (convertView != null) {
            // The tag holds the title view stored below, so the font is set only once per row
            // view.
            titleTextView = (TextView) convertView.getTag();
        } else {
            convertView = layoutInflater.inflate(R.layout.item_doctor_info_file, parent, false);
            titleTextView = convertView.findViewById(R.id.txt_title);
            titleTextView.setTypeface(Utils.getFontOpenSans(context));
            convertView.setTag(titleTextView);
        }

        titleTextView.setText(getItem(position).getTitle());

        return convertView;
    }
}
