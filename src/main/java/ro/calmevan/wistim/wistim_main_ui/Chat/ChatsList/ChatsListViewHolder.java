/*
 * Holds one chat row's views, looked up once per inflated row, and reports row clicks by adapter
 * position to the Listener the adapter sets.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.ChatsList;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ro.calmevan.wistim.R;

public class ChatsListViewHolder extends RecyclerView.ViewHolder implements
                                                                    View.OnClickListener{

    TextView itemTitleTextView;
    TextView itemSubtitleTextView;
    TextView itemArchivedTextView;
    TextView itemTimeAgoTextView;
    LinearLayout redBullet;

    /**
     * Set by the adapter on every bind; until then clicks are ignored.
     */
    Listener callback;

    public interface Listener {
        void onClickItem(int position);
    }


    public ChatsListViewHolder(View itemView) {
        super(itemView);

        itemView.setOnClickListener(this);

        itemTitleTextView = itemView.findViewById(R.id.chatList_item_title);
        itemSubtitleTextView = itemView.findViewById(R.id.chatList_item_subtitle);
        itemArchivedTextView = itemView.findViewById(R.id.chatList_item_archived);
        itemTimeAgoTextView = itemView.findViewById(R.id.chatList_item_timeAgo);
        redBullet = itemView.findViewById(R.id.new_message_red_bullet);
    }

    // forwards the click on the item to the listener
    @Override
    public void onClick(View view) {
        // The position is read at click time, so it reflects inserts and removals since binding.
        // It can be RecyclerView.NO_POSITION while the row is being removed.
        int position = getAdapterPosition();
        if (callback != null) {
            callback.onClickItem(position);
        }
    }
}
