/*
 * Holds the views of one incoming chat row, looked up once in the constructor so ChatScreenAdapter
 * can fill them on every bind without searching the layout again.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.Chat;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ro.calmevan.wistim.R;

/**
 * Fields are package-private and are written directly by ChatScreenAdapter.onBindViewHolder for
 * RECEIVED messages.
 */
class ChatLeftCellViewHolder extends RecyclerView.ViewHolder {
    LinearLayout leftMsgLayout;
    TextView leftMsgTextView;
    TextView messageHourTextView;
    TextView doctorNameTextView;

    public ChatLeftCellViewHolder(View itemView) {
        super(itemView);
        if(itemView != null) {
            leftMsgLayout = itemView.findViewById(R.id.chat_left_msg_layout);
            leftMsgTextView = itemView.findViewById(R.id.chat_left_msg_text_view);
            messageHourTextView = itemView.findViewById(R.id.message_hour_textview);
            doctorNameTextView = itemView.findViewById(R.id.doctor_name_text_view);
        }
    }
}
