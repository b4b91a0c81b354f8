/*
 * Base for RecyclerView adapters that put a header row at position 0 before the items and, when
 * there are more than two items, a footer row after them. Item positions are shifted by one for
 * the header, which getItem undoes. The base binding only applies checked state from an optional
 * ItemSelectionSupport; subclasses supply the holders and the rest of the binding.
 */
package jp.co.melvovo.android.localplayer.core.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;

import org.lucasr.twowayview.ItemSelectionSupport;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import butterknife.ButterKnife;

public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<T> items;
    private ItemSelectionSupport itemSelectionSupport;

    public BaseRecyclerViewAdapter(Context context) {
        // Keeps the application context so the adapter holds no Activity.
        this.context = context.getApplicationContext();
    }
    @Override
    public int getItemViewType(int position) {
        // View types are RecyclerItemType ordinals: Header for row 0, Footer for the last row when
        // a footer exists, and -1 for every other row.
        if (position == 0) {
            return RecyclerItem.RecyclerItemType.Header.ordinal();
        } else if (items.size() > 2 && position == getItemCount() - 1) {
            return RecyclerItem.RecyclerItemType.Footer.ordinal();
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        if(items != null && items.size() > 0) {
            // With more than two items a footer is added as well: 5 items give 7 rows, with the
            // footer at 6, while 2 items give 3 rows and no footer. A null or empty list gives no
            // rows, not even a header.
            if (items.size() > 2) {
                return items.size() + 2;
            } else {
                return items.size() + 1;
            }
        }
        return 0;
    }

    /**
     * 位置に対応するItem(先頭のヘッダー分をずらす)
     */
    public T getItem(int position){
        // Row 1 maps to items[0]; the header row and out-of-range positions, including the footer,
        // return null.
        position = position - 1;
        if(items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (itemSelectionSupport != null) {
            boolean isItemChecked = itemSelectionSupport.isItemChecked(position);
            itemSelectionSupport.setViewChecked(viewHolder.itemView, isItemChecked);
        }
    }

    public void setItemSelectionSupport(ItemSelectionSupport itemSelectionSupport) {
        this.itemSelectionSupport = itemSelectionSupport;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    public void bindIndexHolder(BaseRecyclerViewAdapter.IndexViewHolder holder, RecyclerItem item) {
        holder.textTitle.setText(item.getTitle());
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView textName;
        public ImageView imageIcon;

        public HeaderViewHolder(View v) {
            super(v);
            ButterKnife.inject(this, v);
        }
    }

    public static class IndexViewHolder extends RecyclerView.ViewHolder {
        public TextView textTitle;

        public IndexViewHolder(View v) {
            super(v);
            ButterKnife.inject(this, v);
        }
    }

    public static class SpaceHolder extends RecyclerView.ViewHolder {

        public SpaceHolder(View v) {
            super(v);
        }
    }
}
