/*
 * Holds the views of one row for a message the user sent: its text, time label, sender tag and two
 * check-mark images. They are found once in the constructor so ChatScreenAdapter can refresh them
 * on every bind. The adapter turns each check mark gray or green depending on whether the message
 * has a send time and a seen time.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.Chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ro.calmevan.wistim.R;

class ChatRightCellViewHolder extends RecyclerView.ViewHolder {
    LinearLayout rightMsgLayout;
    TextView rightMsgTextView;
    TextView messageHourTextView;
    /**
     * Set to the "me" string on every bind of a sent row.
     */
    TextView tagTextView;
    ImageView sendCheckmarkImageView;
    ImageView seenCheckmarImageView;

    public ChatRightCellViewHolder(View itemView) {
        super(itemView);
        if(itemView != null) {
            rightMsgLayout = itemView.findViewById(R.id.chat_right_msg_layout);
            rightMsgTextView = itemView.findViewById(R.id.chat_right_msg_text_view);
            messageHourTextView = itemView.findViewById(R.id.message_hour_textview);
            tagTextView = itemView.findViewById(R.id.my_tag_text_view);
            sendCheckmarkImageView = itemView.findViewById(R.id.send_checkmark_image_View);
            seenCheckmarImageView = itemView.findViewById(R.id.seen_checkmark_image_view);
        }
    }
}
