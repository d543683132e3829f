/*
 * Supplies rows for a settings list built from a fixed list of Items, each a section header, a
 * switch or a link. It inflates one layout per type and reuses views of the same type through a
 * holder. Only link rows are enabled for clicks. Switch rows report changes to an optional
 * Listener with the row's position and id. A per-position flag drops any change that arrives while
 * the listener for that row is still running.
 */
package ro.calmevan.wistim.wistim_main_ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import ro.calmevan.wistim.R;
import ro.calmevan.wistim.utils.Utils;

public  class ParametersAdapter extends BaseAdapter {


    /**
     * Optional; when unset, switch changes are not reported.
     */
    private ParametersAdapter.Listener listener;
    private Context context;
    LayoutInflater layoutInflater;

    public void setListener(ParametersAdapter.Listener listener) {
        this.listener = listener;
    }

    interface Listener {
        void onCheckedChanged(CompoundButton buttonView, int position, long id, boolean isChecked);
    }

    /**
     * checked holds the switch state and is read only for SWITCH rows; the three-argument
     * constructor leaves it null.
     */
    public static class Item {
        public long id;
        public int type;
        public String title;
        public Boolean checked;

        public Item(long id, int type, String title) {
            this(id, type, title, null);
        }

        public Item(long id, int type, String title, Boolean checked) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.checked = checked;
        }

        /**
         * These values are returned as view types, so they must stay between 0 and
         * getViewTypeCount() minus one.
         */
        public static class Type {
            public static final int SECTION_HEADER = 0;

            public static final int SWITCH = 1;

            public static final int LINK = 2;
        }
    }

    private List<Item> items;
    /**
     * One reentrancy flag per position, sized once from the list, so positions must stay below the
     * list's size at construction.
     */
    private boolean[] inListener;

    public ParametersAdapter( Context context, List<Item> items) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.inListener = new boolean[items.size()];
    }

    /**
     * Headers and switch rows do not respond as list items; only LINK rows are clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).type == ParametersAdapter.Item.Type.LINK;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ParametersAdapter.Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final Item item = getItem(pos);
        final long id = item.id;

        ParametersAdapter.ViewHolder holder;

        // A recycled view comes from a row of the same view type, so its holder already has the
        // fields that type needs.
        if (convertView != null) {
            holder = (ParametersAdapter.ViewHolder)convertView.getTag();
        } else {
            int contentViewId = getLayoutId(item.type);
            convertView = layoutInflater.inflate(contentViewId, null);
            holder = new ParametersAdapter.ViewHolder();
            convertView.setTag(holder);
            holder.label = (TextView)convertView.findViewById(R.id.label);
            // The font is applied once, when the row is inflated, and kept through reuse.
            holder.label.setTypeface(Utils.getFontOpenSans(context));
            if (item.type == Item.Type.SWITCH) {
                holder.theSwitch = (Switch) convertView.findViewById(R.id.theSwitch);
            }
        }

        holder.label.setText(item.title);

        if (item.type == Item.Type.SWITCH) {
            // Set on each binding, so a recycled view reports the position and id it shows now.
            holder.theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null) {
                        // If the listener's own work changes this switch again, the nested call is
                        // dropped instead of reaching the listener twice.
                        if (inListener[pos]) return;
                        inListener[pos] = true;
                        listener.onCheckedChanged(buttonView, pos, id, isChecked);
                        inListener[pos] = false;
                    }
                }
            });
            holder.theSwitch.setChecked(item.checked);
        }

        return convertView;
    }

    private int getLayoutId(int type) {
        switch (type) {
            case ParametersAdapter.Item.Type.SECTION_HEADER:
                return R.layout.parameters_list_item1;
            case ParametersAdapter.Item.Type.SWITCH:
                return R.layout.parameters_list_item2;
            case ParametersAdapter.Item.Type.LINK:
                return R.layout.parameters_list_item3;
        }

        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of Item.Type values so each type gets its own pool of recycled
        // views.
        return 3;
    }

    public static class ViewHolder {
        public TextView label;
        public Switch theSwitch;
    }
}
