package jp.co.melvovo.android.localplayer.core.activity;

/**
 * A menu entry; viewType also identifies the menu compared against the stored selection.
 */
class MenuAdapter$SideMenuItem {
    int titleResId;
    int iconResId;
    int viewType;
    boolean selected;
    MenuAdapter$ActionTrigger trigger;
    final MenuAdapter adapter;

    MenuAdapter$SideMenuItem(MenuAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Returns this so creation and setup can be chained.
     */
    public MenuAdapter$SideMenuItem configure(int titleResId, int iconResId, int viewType, boolean selected, MenuAdapter$ActionTrigger trigger) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.selected = selected;
        this.trigger = trigger;
        this.viewType = viewType;
        return this;
    }

    @Override
    public String toString() {
        // The title is resolved through the adapter's context each time it is shown.
        return adapter.context.getString(titleResId);
    }
}
