/*
 * Connects ChatListFragment's three view fields to views in the inflated layout and clears them
 * again on unbind. A missing view or a wrong type fails at binding time through
 * findRequiredViewAsType.
 */
package ro.calmevan.wistim.wistim_main_ui.Chat.ChatsList;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ro.calmevan.wistim.R;

public class ChatListFragment_ViewBinding implements Unbinder {
    private ChatListFragment target;

    public ChatListFragment_ViewBinding(ChatListFragment target, View source) {
        this.target = target;

        target.chatListRecyclerView = Utils.findRequiredViewAsType(source, R.id.chats_List_recycle, "field 'chatListRecyclerView'", RecyclerView.class);
        target.noChatsTextView = Utils.findRequiredViewAsType(source, R.id.no_chats_text_view, "field 'noChatsTextView'", TextView.class);
        target.searchView = Utils.findRequiredViewAsType(source, R.id.search_view_chats_list, "field 'searchView'", SearchView.class);
    }

    @Override
    public void unbind() {
        ChatListFragment target = this.target;
        // Unbinding works only once; a second call throws. The fields are nulled so the fragment's
        // checks can tell the views are gone.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.chatListRecyclerView = null;
        target.noChatsTextView = null;
        target.searchView = null;
    }
}
