package jp.co.melvovo.android.localplayer.core.activity;

/**
 * Action run when a side menu item is chosen.
 */
public interface MenuAdapter$ActionTrigger {
    void trigger();
}
