/*
 * Feeds chat rows to a RecyclerView from one of two lists: the full list given by the owner, or a
 * search result list filled by the Filter. The isFiltering flag picks which list onBindViewHolder,
 * getItemCount, getItem and removeItem read, so a position always refers to the list on screen.
 * Row clicks come in from each bound view holder and, like deletes, are passed to the Listener
 * given at construction. That Listener gets positions in the same active list.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.ChatsList;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.asyncTasks.WSUtils;
import ro.calmevan.wistim.data_model.Chat;
import ro.calmevan.wistim.data_sets.ChatDS;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ChatsListViewHolder.Listener, Filterable {


    /**
     * Full list. It is the same list object the owner passes in, so removals made here are seen by
     * the owner too.
     */
    private List<Chat> chatsListItems;
    private Context context;
    private SimpleDateFormat dateFormat = WSUtils.newDateFormatter("dd-MM-yyyy");
    /**
     * Search results. The filter replaces or clears this list, and it is read only while
     * isFiltering is true.
     */
    private List<Chat> filteredChatsListItems = new ArrayList<>();
    /**
     * Set only in publishResults. It is true once the query has three or more characters.
     */
    private boolean isFiltering = false;

    public interface Listener{
        void onClickItem(int position);
        void onDeleteItem(int position);
    }

    /**
     * Guards the hand-over of search results between the filter's worker thread and
     * publishResults.
     */
    final Object lock = new Object();
    Listener callback;

    //The classConstructor
    ChatListAdapter(List<Chat> chatsListItems, Listener callback, Context context) {
        this.chatsListItems = chatsListItems;
        this.context = context;
        this.callback = callback;
    }


    /**
     * Does not notify; callers call notifyDataSetChanged themselves after swapping the list.
     */
    void setChatsListItems(List<Chat> chatsListItems) {
        this.chatsListItems = chatsListItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_list, parent, false);
        return new ChatsListViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatsListViewHolder chatHolder = (ChatsListViewHolder) holder;
        Chat currentChat;
        if (isFiltering) {
            currentChat = filteredChatsListItems.get(position);
        } else {
            currentChat = chatsListItems.get(position);
        }
        chatHolder.itemTitleTextView.setText(currentChat.getCategoryName());
        chatHolder.itemSubtitleTextView.setText(currentChat.getLastMessage());
        chatHolder.itemTimeAgoTextView.setText(dateFormat.format(currentChat.getSendDate()));

        // An unread chat gets the red bullet and a bold title. The else branches reset both
        // because a recycled holder keeps the previous row's state.
        if (currentChat.hasNewMessages()) {
            chatHolder.redBullet.setVisibility(View.VISIBLE);
        } else {
            chatHolder.redBullet.setVisibility(View.GONE);
        }

        if (currentChat.hasNewMessages()) {
            chatHolder.itemTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            chatHolder.itemTitleTextView.setTypeface(Typeface.DEFAULT);
        }

        if (currentChat.isArchived()) {
            chatHolder.itemArchivedTextView.setVisibility(View.VISIBLE);
        } else {
            chatHolder.itemArchivedTextView.setVisibility(View.GONE);
        }

        chatHolder.itemTimeAgoTextView.setText(WSUtils.timePastUntilNow(currentChat.getSendDate(), context));

        // Pointing the holder back here sends its clicks through onClickItem to the Listener.
        chatHolder.callback = this;
    }

    @Override
    public int getItemCount() {
        if (isFiltering) {
            // A null list counts as empty rather than throwing.
            return (filteredChatsListItems != null) ? filteredChatsListItems.size() : 0;
        } else {
            return (chatsListItems != null) ? chatsListItems.size() : 0;
        }
    }

    /**
     * The chat shown at the position, from whichever list is active.
     */
    Chat getItem(int position) {
        return isFiltering ? filteredChatsListItems.get(position) : chatsListItems.get(position);
    }

    /**
     * Takes a deleted chat off its row, and off the full list by its id while a search shows it.
     */
    void removeItem(int position) {
        // The chat is read before any removal, because removing it from the filtered list shifts
        // the positions after it.
        Chat deleted = getItem(position);
        if (isFiltering) {
            filteredChatsListItems.remove(position);
        }
        // Removes only the first full-list entry whose id matches, and nothing if none matches.
        // This keeps the full list correct while a search is showing.
        for (int i = 0; i < chatsListItems.size(); i++) {
            if (chatsListItems.get(i).getId() == deleted.getId()) {
                chatsListItems.remove(i);
                break;
            }
        }
        // Only the on-screen row is animated out. With no filter active, the same position applies
        // to both lists.
        notifyItemRemoved(position);
    }

    @Override
    public void onClickItem(int position) {
        callback.onClickItem(position);
    }

    void deleteItem(int position) {
        callback.onDeleteItem(position);
    }

    /**
     * Filter used for dynamic item filtering
     */
    Filter filter;

    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();

                    // Queries shorter than three characters skip the search. For example, "ab"
                    // gives zero results, and publishResults then turns filtering off so the full
                    // list shows again.
                    if (constraint.length() > 2) {
                        // The filtering flag is set on the UI thread when results are published.
                        synchronized (lock) {
                            List<Chat> listOfDiscussions = new ArrayList<>();
                            // The query is lowercased before it goes to the chat store. The
                            // results carry the returned list and its size.
                            listOfDiscussions = ChatDS.getInstance().findByQuery(constraint.toString().toLowerCase());
                            results.values = listOfDiscussions;
                            results.count = listOfDiscussions.size();
                        }
                    } else {
                        results.count = 0;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The flag follows the query length, not the result count. So "abc" with no
                    // matches still filters, and the list shown is empty.
                    isFiltering = constraint.length() > 2;
                    if (results.count > 0) {
                        synchronized (lock) {
                            filteredChatsListItems = (List<Chat>) results.values;
                        }
                    } else {
                        filteredChatsListItems.clear();
                    }
                    // A full refresh is needed because both the contents and which list is active
                    // may have changed.
                    notifyDataSetChanged();
                }

            };
        }
        return filter;
    }
}
