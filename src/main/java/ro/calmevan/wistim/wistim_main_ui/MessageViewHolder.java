/*
 * Holds the checkbox and the doctor-name, date and message text views of one list row. Each is
 * looked up by id once, when the row is created, so an adapter can fill the fields without
 * searching the row again each time it binds one.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ro.calmevan.wistim.R;

public class MessageViewHolder extends RecyclerView.ViewHolder
{
    public TextView txtDoctorName;
    public TextView txtDate;
    public TextView txtBody;
    public CheckBox checkBox;

    public MessageViewHolder(View v)
    {
        super(v);
        // Each cast assumes the row layout has a view of this type under the id.
        checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        txtDoctorName = (TextView) v.findViewById(R.id.txt_doctor_name);
        txtDate = (TextView) v.findViewById(R.id.txt_date);
        txtBody = (TextView) v.findViewById(R.id.txt_message);
    }
}
