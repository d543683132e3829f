/*
 * Turns a flat list of messages into rows for a list with pinned section headers. A doctor header
 * row starts each run of messages from a new doctor, and one row follows for each message. Rows
 * are typed Item objects, and getView keeps a separate holder class per row kind. It inflates a
 * new view only when a recycled view's holder type differs from the row's. Select mode appends a
 * placeholder row and tracks selected ids, and removing the selection also drops headers left with
 * no messages.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.WistimApp;
import ro.calmevan.wistim.data_model.Message;
import ro.calmevan.wistim.data_model.MessageAction;
import ro.calmevan.wistim.data_model.ViewSurveyActionArgs;
import ro.calmevan.wistim.utils.Utils;

public class MessagesAdapter2 extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Static, but rebuilt by every constructor call. The localized word from R.string.at sits
     * between date and time as quoted literal text, giving day/month/year and then 24-hour hours
     * and minutes.
     */
    private static SimpleDateFormat dateFormat;
    private Context context;
    private List<Item> items;
    private List<Long> selectedIds;
    private boolean selectMode;
    /**
     * Placeholder row of type TYPE_DUMMY_MESSAGE with id 0, appended in select mode.
     */
    private Item dummyMessage;

    MessagesAdapter2(Context context) {
        super();
        this.context = context;
        items = new ArrayList<>();
        selectedIds = new ArrayList<>();

        dummyMessage = new Item();
        dummyMessage.id = 0;
        dummyMessage.type = Item.TYPE_DUMMY_MESSAGE;

        dateFormat = new SimpleDateFormat("dd/MM/yyyy '"+context.getString(R.string.at)+"' HH:mm", WistimApp.locale);
    }

    public void setMessages(List<Message> messages) {
        // Rebuilds all rows from scratch; the given message list itself is not kept.
        items.clear();
        String currDoctorName = "";
        // Doctor headers get ids counting down from -1, so each header has its own id. For
        // messages from doctors A, A, B the rows are header -1, two messages, header -2, one
        // message.
        long index = 0;
        for (Message message : messages) {
            String newDoctorName = message.getDoctorName();

            // A header is added only when the name is non-null and differs from the last header's
            // name. A message with a null doctor name joins the run under the previous header, or
            // has no header if it comes first. Names A, B, A give three headers, because only the
            // last header is compared.
            if (newDoctorName != null && !message.getDoctorName().equals(currDoctorName)) {
                currDoctorName = message.getDoctorName();
                DoctorItem itemDoctor = new DoctorItem();
                itemDoctor.type = Item.TYPE_DOCTOR;
                itemDoctor.id = --index;
                itemDoctor.name = currDoctorName;
                items.add(itemDoctor);
            }

            MessageItem itemMessage = new MessageItem();
            itemMessage.type = Item.TYPE_MESSAGE;
            itemMessage.id = message.getId();
            itemMessage.date = message.getAddedOn();
            itemMessage.body = message.getBody();
            itemMessage.hasAction = message.getAction() != null ? true : false;

            itemMessage.action = message.getAction();
            // The action arguments are parsed from the message's JSON string for every message,
            // whether or not it has an action.
            itemMessage.args = ViewSurveyActionArgs.fromJsonString(message.getActionArgs());

            itemMessage.isNew = false;

            items.add(itemMessage);
        }

        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder viewHolder;
        Item item = getItem(position);

        // A recycled view is reused only when its holder was built for the same row kind.
        // Otherwise a new view with the right layout is inflated.
        boolean dontInflate = convertView != null && ((ItemViewHolder) convertView.getTag()).type == item.type;

        if (convertView != null)
            viewHolder = (ItemViewHolder) convertView.getTag();
        else
            viewHolder = null;

        if (!dontInflate) {
            switch (item.type) {
                case Item.TYPE_DOCTOR: {
                    convertView = View.inflate(context, R.layout.list_item_messages_doctor, null);

                    DoctorViewHolder doctorViewHolder = new DoctorViewHolder();
                    viewHolder = doctorViewHolder;
                    doctorViewHolder.txtDoctorName = (TextView) convertView.findViewById(R.id.txt_doctor_name);

                    convertView.setTag(doctorViewHolder);
                    break;
                }
                case Item.TYPE_MESSAGE: {
                    convertView = View.inflate(context, R.layout.list_item_messages_message, null);

                    MessageViewHolder messageViewHolder = new MessageViewHolder();
                    viewHolder = messageViewHolder;
                    messageViewHolder.imgNew = (ImageView) convertView.findViewById(R.id.img_new);
                    messageViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                    messageViewHolder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
                    messageViewHolder.txtBody = (TextView) convertView.findViewById(R.id.txt_message);
                    messageViewHolder.handClick = (ImageView) convertView.findViewById(R.id.ic_hand_click);

                    messageViewHolder.txtDate.setTypeface(Utils.getFontOpenSansSemibold(context));
                    messageViewHolder.txtBody.setTypeface(Utils.getFontOpenSans(context));

                    convertView.setTag(messageViewHolder);
                    break;
                }
                // The placeholder uses the message layout, but its holder keeps no child views, so
                // nothing in the row is filled in.
                case Item.TYPE_DUMMY_MESSAGE: {
                    convertView = View.inflate(context, R.layout.list_item_messages_message, null);

                    ItemViewHolder dummyMessageViewHolder = new ItemViewHolder();
                    viewHolder = dummyMessageViewHolder;
                    convertView.setTag(dummyMessageViewHolder);
                    break;
                }
                default:
                    convertView = null;
                    break;
            }
        }
        // Set on every bind so that the next recycling check compares against the kind this view
        // now shows.
        viewHolder.type = item.type;

        switch (item.type) {
            case Item.TYPE_DOCTOR: {
                DoctorItem doctorItem = (DoctorItem) item;
                DoctorViewHolder doctorViewHolder = (DoctorViewHolder) viewHolder;

                doctorViewHolder.id = doctorItem.id;
                doctorViewHolder.txtDoctorName.setText(doctorItem.name);
                break;
            }
            case Item.TYPE_MESSAGE: {
                MessageItem messageItem = (MessageItem) item;
                MessageViewHolder messageViewHolder = (MessageViewHolder) viewHolder;

                boolean isSelected = selectedIds.contains(messageItem.id);

                messageViewHolder.id = messageItem.id;
                // In select mode every message row shows its checkbox; header rows have none.
                messageViewHolder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);

                // The hand icon marks messages that carry an action.
                messageViewHolder.handClick.setVisibility(messageItem.hasAction ? View.VISIBLE : View.GONE);

                // A message with action viewCovidSurvey whose args.isCompleted is "0" gets a
                // translucent red background (alpha 60 of 255), and every other message gets
                // opaque white. Colour and alpha are both set on each bind so that a recycled row
                // does not keep the highlight.
                convertView.setBackgroundColor((messageItem.action==MessageAction.viewCovidSurvey)&&(messageItem.args.isCompleted.equals("0")) ? Color.RED : Color.WHITE);
                convertView.getBackground().setAlpha((messageItem.action==MessageAction.viewCovidSurvey)&&(messageItem.args.isCompleted.equals("0")) ? 60 : 255);


                messageViewHolder.imgNew.setVisibility(messageItem.isNew ? View.VISIBLE : View.GONE);
                messageViewHolder.checkBox.setChecked(isSelected);
                if (messageItem.date != null)
                    messageViewHolder.txtDate.setText(dateFormat.format(messageItem.date));
                else
                    messageViewHolder.txtDate.setText("");
                messageViewHolder.txtBody.setText(messageItem.body);
                break;
            }
            case Item.TYPE_DUMMY_MESSAGE: {
                viewHolder.id = item.id;
                break;
            }
        }
        return convertView;
    }

    /**
     * The row type constants double as view types. They must stay below getViewTypeCount, which
     * returns 4 so that every constant from 0 to 3 fits.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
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
     * The first pass runs from the end, so removals do not shift indexes not yet visited, and it
     * drops every row whose id is in the selected list.
     */
    public void removeSelectedMessages() {
        for (int i = items.size() - 1; i >= 0; --i) {
            Item item = items.get(i);
            if (selectedIds.contains(item.id)) {
                items.remove(item);
            }
        }
        // remove unnecessary doctor items
        {
            // The second pass also runs backward and remembers whether the row after the current
            // one is a header or the end of the list. A header in that position has no messages
            // left and is removed. Take header A, a message, header B, where B's only message was
            // just removed: B now sits at the end and goes, while A is followed by a message and
            // stays.
            boolean nextIsDoctorOrEnd = true;
            for (int i = items.size() - 1; i >= 0; --i) {
                Item item = items.get(i);
                if (item.type == Item.TYPE_DOCTOR) {
                    if (nextIsDoctorOrEnd)
                        items.remove(item);
                    nextIsDoctorOrEnd = true;
                } else
                    nextIsDoctorOrEnd = false;
            }
        }
    }

    private void addDummyMessage() {
        items.add(dummyMessage);
    }

    private void removeDummyMessage() {
        items.remove(dummyMessage);
    }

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
     * Doctor headers are not clickable, while message rows and the placeholder are. The first
     * condition covers the last row in select mode, which is the placeholder that beginSelectMode
     * appended.
     */
    @Override
    public boolean isEnabled(int position) {
        Item item = getItem(position);
        return (position == items.size() - 1 && selectMode) || (item.type != Item.TYPE_DOCTOR);
    }

    /**
     * View type 1 is TYPE_DOCTOR, so doctor headers stay pinned at the top while their messages
     * scroll.
     */
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 1;
    }

    /**
     * The type constants name the row kinds and are also the view types returned by
     * getItemViewType.
     */
    static class Item {
        public static final int TYPE_UNKNOWN = 0;
        static final int TYPE_DOCTOR = 1;
        static final int TYPE_MESSAGE = 2;
        static final int TYPE_DUMMY_MESSAGE = 3;
        public int type;
        public long id;
    }

    static class DoctorItem extends Item {
        public String name;
    }

    static class MessageItem extends Item {
        Date date;
        String body;
        boolean isNew;
        /**
         * True exactly when the message has a non-null action; it controls the hand icon.
         */
        Boolean hasAction;
        MessageAction action;
        ViewSurveyActionArgs args;

    }

    /**
     * Set as the tag of each row view, where type tells getView whether the view can be rebound to
     * the next row.
     */
    static class ItemViewHolder {
        public int type;
        public long id;
    }

    static class DoctorViewHolder extends ItemViewHolder {
        TextView txtDoctorName;
    }

    static class MessageViewHolder extends ItemViewHolder {
        ImageView imgNew;
        CheckBox checkBox;
        TextView txtDate;
        TextView txtBody;
        ImageView handClick;
    }
}
