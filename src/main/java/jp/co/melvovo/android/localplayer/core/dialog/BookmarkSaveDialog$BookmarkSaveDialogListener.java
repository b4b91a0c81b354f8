package jp.co.melvovo.android.localplayer.core.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Callbacks from BookmarkSaveDialog, each given the dialog that raised it.
 */
public interface BookmarkSaveDialog$BookmarkSaveDialogListener {
    public void onSaveBookmark(DialogFragment dialog);
    public void onCancelBookmark(DialogFragment dialog);
}
