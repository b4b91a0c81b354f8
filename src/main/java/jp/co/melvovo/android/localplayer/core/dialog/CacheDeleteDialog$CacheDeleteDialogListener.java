package jp.co.melvovo.android.localplayer.core.dialog;

/**
 * Receives the outcome of CacheDeleteDialog together with the dialog instance.
 */
public interface CacheDeleteDialog$CacheDeleteDialogListener {
    public void onConfirmDelete(CacheDeleteDialog dialog);
    public void onCancelDelete(CacheDeleteDialog dialog);
}
