/*
 * Feeds chat messages to a RecyclerView as two row kinds chosen by each message's sender.
 * getItemViewType returns the MessageType raw value, and onCreateViewHolder inflates the
 * right-hand layout for SENT and the left-hand one for RECEIVED. onBindViewHolder switches on the
 * same sender, casts the holder and fills in the text and time, plus either check marks or the
 * doctor's title and name. The list is held by reference, so the owner may change it and then call
 * notifyDataSetChanged.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.Chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.ChatMessage;

public class ChatScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ChatMessage> messageList;
    private Context context;

    /**
     * Both setters only swap the held reference and notify nothing; the caller must call
     * notifyDataSetChanged.
     */
    void setChatListItems(List<ChatMessage> messageList) {
        this.messageList = messageList;
    }

    void replace(List<ChatMessage> messages) {
        this.messageList = messages;
    }

    /**
     * context is used only to read string resources while binding.
     */
    ChatScreenAdapter(List<ChatMessage> messages, Context context) {
        this.messageList = messages;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType is the raw value produced by getItemViewType: 2 for SENT, 1 for RECEIVED.
        MessageType msgType = MessageType.fromRawValue(viewType);

        switch (msgType) {
            case SENT:
                View viewChatMine = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_right_chat_row, viewGroup,false);

                return new ChatRightCellViewHolder(viewChatMine);
            case RECEIVED:
                View viewChatOther = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_left_chat_row, viewGroup,false);

                return new ChatLeftCellViewHolder(viewChatOther);
            default:
                return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The sender picks the row kind, so the cast in onBindViewHolder matches the holder
        // created for this position's type.
        MessageType senderType = messageList.get(position).getSender();
        return senderType.getRawValue();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rowItem, int position) {
        ChatMessage chatMessage = messageList.get(position);

        // Both this switch and getItemViewType read the same sender, which keeps holder and data
        // in step.
        switch (chatMessage.getSender()) {
            case SENT:
                ChatRightCellViewHolder myChatViewHolder = (ChatRightCellViewHolder) rowItem;
                myChatViewHolder.rightMsgTextView.setText(chatMessage.getMessageText());
                myChatViewHolder.messageHourTextView.setText(WSUtils.timePastUntilNowForMessage(chatMessage.getSendAsDate()));
                myChatViewHolder.tagTextView.setText(context.getString(R.string.me));
                // If message has no send date yet, check mark is gray, else green
                if(chatMessage.getSendAsString() == null)
                    myChatViewHolder.sendCheckmarkImageView.setImageResource(R.drawable.ic_gray_check);
                else myChatViewHolder.sendCheckmarkImageView.setImageResource(R.drawable.ic_green_check);
                // If message is not seen yet
                if(chatMessage.getSeenAsString() == null)
                    myChatViewHolder.seenCheckmarImageView.setImageResource(R.drawable.ic_gray_check);
                else myChatViewHolder.seenCheckmarImageView.setImageResource(R.drawable.ic_green_check);
                break;
            case RECEIVED:
                ChatLeftCellViewHolder otherChatViewHolder = (ChatLeftCellViewHolder) rowItem;
                otherChatViewHolder.leftMsgTextView.setText(chatMessage.getMessageText());
                otherChatViewHolder.messageHourTextView.setText(WSUtils.timePastUntilNowForMessage(chatMessage.getSendAsDate()));
                DoctorType doctorType = chatMessage.getDoctorType();
                // When there is no doctor type the name view is cleared, so a recycled row does
                // not keep a previous name.
                if(doctorType != null ) {
                    // For example, CLINICIAN gives the clinician string, a space, then the
                    // doctor's name.
                    String doctorName = context.getString(doctorType.getTitleInt()) + " " + chatMessage.getDoctorName();
                    otherChatViewHolder.doctorNameTextView.setText(doctorName);
                } else {
                    otherChatViewHolder.doctorNameTextView.setText("");
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return this.messageList == null ? 0 : this.messageList.size();
    }
}
