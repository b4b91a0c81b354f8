/*
 * Feeds a RecyclerView side menu from a list of SideMenuItem entries. An item comes from
 * createItem, is filled by configure and is added to the list returned by getItems. The adapter
 * keeps no other copy of the items. Each item's viewType picks its row: -1 inflates a group header
 * with only a title, and any other value inflates a row with an icon and a title. Titles are
 * looked up from string resources through the adapter's context at bind time.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import android.view.View;
import android.widget.TextView;
import butterknife.ButterKnife;
import android.widget.ImageView;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = MenuAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    /**
     * Callers change this list through getItems, and RecyclerView shows those changes only after a
     * notify call on the adapter.
     */
    private List<MenuAdapter.SideMenuItem> items = new ArrayList<>();
    Context context;
    private Setting setting;

    public MenuAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        setting = new Setting(context);
    }

    public MenuAdapter.SideMenuItem createItem(){
        return new MenuAdapter.SideMenuItem(this);
    }

    public List<MenuAdapter.SideMenuItem> getItems() {
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (viewType == -1) ?
                new MenuAdapter.HeaderViewHolder(inflater.inflate(R.layout.item_side_menu_group, parent, false)) :
                new MenuAdapter.MenuItemHolder(inflater.inflate(R.layout.item_side_menu, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // viewType decides the holder class and, for menu rows, is also the value compared with
        // the selected main fragment in onBindViewHolder.
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears any long-click listener so a reused row does not keep the handler of the item it
        // last showed.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder pholder, int position) {
        // Get the current item using position
        MenuAdapter.SideMenuItem item = items.get(position);

        // Binding the data to the ViewHolder views
        if (item != null) {
            if (pholder instanceof MenuAdapter.HeaderViewHolder) {
                MenuAdapter.HeaderViewHolder	holder = (MenuAdapter.HeaderViewHolder)pholder;
                holder.textTitle.setText(item.toString());
            }
            else if (pholder instanceof MenuAdapter.MenuItemHolder) {
                MenuAdapter.MenuItemHolder	holder = (MenuAdapter.MenuItemHolder)pholder;
                holder.textTitle.setText(item.toString());
                holder.imageIcon.setImageResource(item.iconResId);

                // Gray is used only when both conditions hold. For example, an item with viewType
                // 3 and selected true turns gray if the setting returns 3 and stays white if it
                // returns 2.
                if (item.selected == true && setting.getSelectedMainFragment() == item.viewType) {
                    holder.textTitle.setTextColor(Color.GRAY);
                } else {
                    // Setting white explicitly matters because a recycled row may still carry gray
                    // from an earlier bind.
                    holder.textTitle.setTextColor(Color.WHITE);
                }
            }
        }
    }

    public interface ActionTrigger {
        void trigger();
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    static class MenuItemHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView textTitle;

        public MenuItemHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);

        }
    }

    static class SideMenuItem {
        int titleResId;
        int iconResId;
        int viewType;
        boolean selected;
        MenuAdapter.ActionTrigger trigger;
        /**
         * Held only so toString can reach the adapter's context for string lookup.
         */
        final MenuAdapter adapter;

        SideMenuItem(MenuAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Returns this so a call can be chained, as in createItem().configure(...).
         */
        public SideMenuItem configure(int titleResId, int iconResId, int viewType, boolean selected, MenuAdapter.ActionTrigger trigger) {
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.selected = selected;
            this.trigger = trigger;
            this.viewType = viewType;
            return this;
        }

        @Override
        public String toString() {
            // Resolved on each call. A titleResId left at 0 makes getString throw
            // Resources.NotFoundException.
            return adapter.context.getString(titleResId);
        }
    }
}
