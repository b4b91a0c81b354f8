/*
 * Shows a confirmation dialog for deleting cached data, with a checkbox that chooses whether files
 * are deleted too, and reports the Delete or Cancel choice to a listener. The listener comes from
 * setListener or, if none was set, from the hosting activity in onAttach. onCreateDialog inflates
 * the layout into dialogView. The listener receives this fragment and can call
 * isDeleteFilesChecked on it to learn the checkbox state.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import jp.co.melvovo.android.localplayer.R;

public class CacheDeleteDialog extends DialogFragment {
    /**
     * Receives the button clicks; a listener set through setListener before attach is kept instead
     * of the activity.
     */
    CacheDeleteDialog.CacheDeleteDialogListener listener;

    View dialogView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Falls back to the activity only when no listener was set; an activity that does not
        // implement the listener interface triggers a ClassCastException here.
        if (listener == null) {
            // DialogFragmentを保持しているActivityが、eventListenerインターフェイスを実装しているかチェック
            try {
                // 実装してない場合は例外発生
                listener = (CacheDeleteDialog.CacheDeleteDialogListener) activity;
            } catch (ClassCastException e) {
                // 分かりやすい例外メッセージに差し替え
                throw new ClassCastException(activity.toString() + " must implement BookmarkSaveDialogListener");
            }
        }
    }

    public void setListener(CacheDeleteDialog.CacheDeleteDialogListener l){
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Stored so isDeleteFilesChecked can find the checkbox after the dialog exists.
        dialogView = inflater.inflate(R.layout.dialog_cache_delete, null, false);
        builder.setTitle(R.string.str_cache_delete_confirm)
                .setView(dialogView)
                .setPositiveButton(R.string.str_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is expected to query isDeleteFilesChecked on the passed
                        // dialog to decide how much to delete.
                        listener.onConfirmDelete(CacheDeleteDialog.this);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelDelete(CacheDeleteDialog.this);
                    }
                });
        return builder.create();
    }

    /**
     * Reads the checkbox state at call time; dialogView is null before onCreateDialog, so this is
     * only valid once the dialog has been created.
     */
    public boolean isDeleteFilesChecked(){
        CheckBox checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);
        return checkBox.isChecked();
    }

    /**
     * Both callbacks receive the dialog itself so the implementer can read its checkbox.
     */
    public interface CacheDeleteDialogListener {
        public void onConfirmDelete(CacheDeleteDialog dialog);
        public void onCancelDelete(CacheDeleteDialog dialog);
    }
}
