/*
 * Backs a list of messages, drawing each row through a reusable holder with a doctor name, a date,
 * the body, an unseen marker and a selection checkbox. The list passed to setMessages is kept as
 * is, not copied, so select mode and removals change the caller's list too. beginSelectMode
 * appends a blank placeholder row and shows the checkboxes, and endSelectMode removes that row and
 * clears the selected ids. Selection is tracked by message id rather than by row view, so it
 * survives row recycling.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.Message;
import ro.calmevan.wistim.utils.Utils;

public class MessagesAdapter extends BaseAdapter {

    /**
     * Shared by every adapter instance; it shows the day only, day first, with no time.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", WistimApp.locale);
    Context context;
    List<Message> items;
    List<Long> selectedIds;
    boolean selectMode;
    /**
     * Placeholder appended at the end in select mode. Its body is only a line break, and getView
     * recognises it by identity, not by id.
     */
    Message dummyMessage;

    public MessagesAdapter(Context context) {
        super();
        this.context = context;
        items = new ArrayList<>();
        selectedIds = new ArrayList<>();
        dummyMessage = new Message();
        dummyMessage.setBody("\r\n");
    }

    public void setMessages(List<Message> messages) {
        this.items = messages;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Message getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A recycled row already carries its holder as tag, so the view lookups and font setup run
        // once per inflated row.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = View.inflate(context, R.layout.list_item_selectable_message, null);

            holder = new ViewHolder();
            holder.imgNew = (ImageView) convertView.findViewById(R.id.img_new);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.txtDoctorName = (TextView) convertView.findViewById(R.id.txt_doctor_name);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
            holder.txtBody = (TextView) convertView.findViewById(R.id.txt_message);

            holder.txtDoctorName.setTypeface(Utils.getFontOpenSansSemibold(context));
            holder.txtDate.setTypeface(Utils.getFontOpenSansSemibold(context));
            holder.txtBody.setTypeface(Utils.getFontOpenSans(context));

            convertView.setTag(holder);
        }

        Message item = getItem(position);

        boolean isDummy = (item == dummyMessage);
        // Checked against the id list on every bind, because a recycled checkbox still holds the
        // state of the row it showed before.
        boolean isSelected = selectedIds.contains(item.getId());

        // The unseen marker appears only for real messages whose seenOn is null, and never on the
        // placeholder.
        holder.imgNew.setVisibility(isDummy == false && item.getSeenOn() == null ? View.VISIBLE : View.GONE);
        holder.checkBox.setVisibility(selectMode && !isDummy ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(isSelected);
        holder.txtDoctorName.setText(item.getDoctorName());
        // The date text is cleared explicitly when there is no date, or a recycled row would keep
        // the previous one.
        if (item.getAddedOn() != null)
            holder.txtDate.setText(dateFormat.format(item.getAddedOn()));
        else
            holder.txtDate.setText("");
        holder.txtBody.setText(item.getBody());

        return convertView;
    }

    public void beginSelectMode() {
        selectMode = true;
        addDummyMessage();
        notifyDataSetChanged();
    }

    public void endSelectMode() {
        selectMode = false;
        removeDummyMessage();
        selectedIds.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * Walks from the end so that a removal does not shift the indexes still to be visited. It does
     * not notify the list, so the display changes on the next notifying call, such as
     * endSelectMode.
     */
    public void removeSelectedMessages() {
        for (int i = items.size() - 1; i >= 0; --i) {
            Message message = items.get(i);
            if (selectedIds.contains(message.getId())) {
                items.remove(message);
            }
        }
    }

    private void addDummyMessage() {
        items.add(dummyMessage);
    }

    private void removeDummyMessage() {
        items.remove(dummyMessage);
    }

    /**
     * Removes by the index found with indexOf, so the int overload of remove is the one used.
     * Returns true when the id is now selected and false when it was just deselected.
     */
    public boolean toggleSelectItem(long idMessage) {
        int idx = selectedIds.indexOf(idMessage);
        if (idx >= 0) {
            selectedIds.remove(idx);
            return false;
        } else {
            selectedIds.add(idMessage);
            return true;
        }
    }

    /**
     * In select mode the last row is the placeholder added by beginSelectMode, and only that row
     * is not clickable. Outside select mode every row is clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return position != items.size() - 1 || !selectMode;
    }

    static class ViewHolder {
        public ImageView imgNew;
        public CheckBox checkBox;
        public TextView txtDoctorName;
        public TextView txtDate;
        public TextView txtBody;
    }
}
