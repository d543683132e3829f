package ro.calmevan.wistim.wistim_main_ui.Chat.ChatsList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swiping a chat to the left asks to delete it, through ChatListAdapter.deleteItem. Archived chats
 * can't be swiped. A red background shows under the row while it is swiped.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Asked for the row being swiped, by adapter position, before a swipe can start.
     */
    public interface Listener {
        boolean isArchived(int adapterPosition);
    }

    private ChatListAdapter adapter;
    private Listener callback;
    private ColorDrawable background;

    public SwipeToDeleteCallback(ChatListAdapter adapter, Context context, Listener callback) {
        // No drag directions and only LEFT for swiping; getSwipeDirs narrows this further for each
        // row.
        super(0, ItemTouchHelper.LEFT);
        this.adapter = adapter;
        this.callback = callback;
        this.background = new ColorDrawable(ContextCompat.getColor(context, android.R.color.holo_red_light));
    }

    /**
     * Rows are not reordered.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Archived chats get no swipe direction, so they can't be swiped away.
     */
    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (callback.isArchived(viewHolder.getAdapterPosition())) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    /**
     * The row stays swiped out until the listener confirms the deletion, or redraws the list when
     * it is cancelled.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.deleteItem(viewHolder.getAdapterPosition());
    }

    /**
     * Paints the uncovered part of the row, from the swiped row's right edge to the item's right
     * edge, in red.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        if (dX < 0) {
            // dX is negative while swiping left. With a right edge of 1080 and dX -300, the red
            // spans x 780 to 1080.
            background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            // Empty bounds draw nothing while the row is at rest (dX 0).
            background.setBounds(0, 0, 0, 0);
        }
        background.draw(c);

        // The super call moves the row by dX, leaving the red strip visible in the space it
        // uncovers.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
