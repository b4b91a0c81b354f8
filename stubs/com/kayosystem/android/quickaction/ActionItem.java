// Stands in for kayosystem's QuickAction library (com.kayosystem.android.quickaction, not served):
// one entry of a QuickAction popup, an action id with its title and icon.
package com.kayosystem.android.quickaction;

import android.graphics.drawable.Drawable;

public class ActionItem {
    private final int actionId;
    private final String title;
    private final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    int getActionId() {
        return actionId;
    }

    String getTitle() {
        return title;
    }

    Drawable getIcon() {
        return icon;
    }
}
