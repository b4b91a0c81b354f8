// Stands in for twowayview-core's ItemSelectionSupport (org.lucasr.twowayview, not served): the
// checked rows of a RecyclerView in a choice mode. While a choice mode is on, a tap on a row flips
// its check (through ItemClickSupport, before the item-click listener runs).
package org.lucasr.twowayview;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Checkable;

import java.util.Map;
import java.util.WeakHashMap;

public class ItemSelectionSupport {
    public enum ChoiceMode {
        NONE, SINGLE, MULTIPLE
    }

    private static final Map<RecyclerView, ItemSelectionSupport> supports = new WeakHashMap<RecyclerView, ItemSelectionSupport>();

    private final RecyclerView recyclerView;
    private ChoiceMode choiceMode = ChoiceMode.NONE;
    private final SparseBooleanArray checkedStates = new SparseBooleanArray();
    private int checkedCount;

    private ItemSelectionSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static ItemSelectionSupport addTo(RecyclerView recyclerView) {
        ItemSelectionSupport support = supports.get(recyclerView);
        if (support == null) {
            support = new ItemSelectionSupport(recyclerView);
            supports.put(recyclerView, support);
            ItemClickSupport.addTo(recyclerView);
        }
        return support;
    }

    static ItemSelectionSupport from(RecyclerView recyclerView) {
        return supports.get(recyclerView);
    }

    public void setChoiceMode(ChoiceMode choiceMode) {
        this.choiceMode = choiceMode;
    }

    public boolean isItemChecked(int position) {
        return choiceMode != ChoiceMode.NONE && checkedStates.get(position);
    }

    public int getCheckedItemCount() {
        return checkedCount;
    }

    /**
     * @return every position ever set, true for the checked ones; null with ChoiceMode.NONE
     */
    public SparseBooleanArray getCheckedItemPositions() {
        return choiceMode != ChoiceMode.NONE ? checkedStates : null;
    }

    public void setItemChecked(int position, boolean checked) {
        if (choiceMode == ChoiceMode.NONE) {
            return;
        }
        if (choiceMode == ChoiceMode.SINGLE && checked) {
            checkedStates.clear();
            checkedCount = 0;
        }
        if (checkedStates.get(position) != checked) {
            checkedCount += checked ? 1 : -1;
        }
        checkedStates.put(position, checked);
        updateOnScreenCheckedViews();
    }

    void toggleItemChecked(int position) {
        setItemChecked(position, !isItemChecked(position));
    }

    public void clearChoices() {
        checkedStates.clear();
        checkedCount = 0;
        updateOnScreenCheckedViews();
    }

    public void setViewChecked(View view, boolean checked) {
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(checked);
        } else {
            view.setActivated(checked);
        }
    }

    private void updateOnScreenCheckedViews() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            setViewChecked(child, isItemChecked(recyclerView.getChildAdapterPosition(child)));
        }
    }
}
