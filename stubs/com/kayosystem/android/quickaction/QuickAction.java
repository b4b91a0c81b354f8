// Stands in for kayosystem's QuickAction library (com.kayosystem.android.quickaction, not served):
// a popup row (orientation 0) or column (1) of actions shown at an anchor view. A tap on an action
// closes the popup and calls the listener with the action's index and id; the position set before
// show() tells the listener which list row the popup was opened for.
package com.kayosystem.android.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final LinearLayout track;
    private final PopupWindow window;
    private OnActionItemClickListener listener;
    private int position;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        track.setBackgroundColor(0xee333333);
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item) {
        final int index = track.getChildCount();
        TextView view = new TextView(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xffffffff);
        view.setText(item.getTitle());
        view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, index, item.getActionId());
                }
            }
        });
        track.addView(view);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        window.showAsDropDown(anchor);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
