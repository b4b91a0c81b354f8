// Stands in for twowayview-core's ItemClickSupport (org.lucasr.twowayview, not served), with the
// option click of the app's version: a tap on a row calls OnItemClickListener, a long press
// OnItemLongClickListener, and a tap on the row's option button (id button_more)
// OnOptionClickListener.
package org.lucasr.twowayview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;

import java.util.Map;
import java.util.WeakHashMap;

import jp.co.melvovo.android.localplayer.R;

/**
 * Unlike the library, which watches touches on the RecyclerView itself, this version sets click
 * and long-click listeners on each row as it is attached, so these replace any listeners the
 * adapter set on the row.
 */
public class ItemClickSupport {
    public interface OnItemClickListener {
        void onItemClick(RecyclerView parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView parent, View view, int position, long id);
    }

    public interface OnOptionClickListener {
        boolean onOptionClick(RecyclerView parent, View view, int position, long id);
    }

    private static final Map<RecyclerView, ItemClickSupport> supports = new WeakHashMap<RecyclerView, ItemClickSupport>();

    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnOptionClickListener optionClickListener;

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                bind(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        ItemClickSupport support = supports.get(recyclerView);
        if (support == null) {
            support = new ItemClickSupport(recyclerView);
            supports.put(recyclerView, support);
        }
        return support;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        bindAll();
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
        bindAll();
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        optionClickListener = listener;
        bindAll();
    }

    private void bindAll() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            bind(recyclerView.getChildAt(i));
        }
    }

    private void bind(View itemView) {
        itemView.setOnClickListener(clickListener);
        if (itemLongClickListener != null) {
            itemView.setOnLongClickListener(longClickListener);
        }
        View option = itemView.findViewById(R.id.button_more);
        if (optionClickListener != null && option != null && option != itemView) {
            option.setOnClickListener(optionListener);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = recyclerView.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The selection support sees the tap before the click listener.
            ItemSelectionSupport selection = ItemSelectionSupport.from(recyclerView);
            if (selection != null) {
                selection.toggleItemChecked(position);
            }
            if (itemClickListener != null) {
                itemClickListener.onItemClick(recyclerView, view, position, recyclerView.getChildItemId(view));
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int position = recyclerView.getChildAdapterPosition(view);
            if (position != RecyclerView.NO_POSITION) {
                // The listener's boolean is dropped here. In the library it decides whether the
                // long press is consumed.
                itemLongClickListener.onItemLongClick(recyclerView, view, position, recyclerView.getChildItemId(view));
            }
            // A long press never ends in a click, whatever the listener returns.
            return true;
        }
    };

    private final View.OnClickListener optionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View itemView = view;
            ViewParent parent = view.getParent();
            while (parent != recyclerView && parent instanceof View) {
                itemView = (View) parent;
                parent = parent.getParent();
            }
            int position = recyclerView.getChildAdapterPosition(itemView);
            if (parent == recyclerView && position != RecyclerView.NO_POSITION) {
                optionClickListener.onOptionClick(recyclerView, view, position, recyclerView.getChildItemId(itemView));
            }
        }
    };
}
