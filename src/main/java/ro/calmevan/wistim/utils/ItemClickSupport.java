package ro.calmevan.wistim.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ro.calmevan.wistim.R;

/**
 * Item clicks for a RecyclerView, which has none of its own: every child view attached to the list
 * gets one shared click listener that reports the child's adapter position.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    /**
     * While null, clicks are ignored; it may be set or replaced at any time.
     */
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener == null) {
                return;
            }
            // The position is read at click time, so it follows the adapter's current (e.g.
            // filtered) list; a view whose data changed and is not laid out yet has none.
            int position = recyclerView.getChildViewHolder(v).getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    /**
     * Children are recycled and re-attached, so the listener is set on each attach rather than at
     * bind time in every adapter.
     */
    private final RecyclerView.OnChildAttachStateChangeListener attachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    // A View holds one click listener, so this replaces any the adapter set on an
                    // item's root view.
                    view.setOnClickListener(onClickListener);
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag keeps this object alive as long as the RecyclerView, and addTo finds it there.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Returns the support kept in the view's tag, so adding it twice to one RecyclerView never
     * registers a second attach listener.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        // A second addTo keeps the first listener until setOnItemClickListener replaces it.
        return support;
    }

    /**
     * Returns this for chaining, as in addTo(list).setOnItemClickListener(...).
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }
}
