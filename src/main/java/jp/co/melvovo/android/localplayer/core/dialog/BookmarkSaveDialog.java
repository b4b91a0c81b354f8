/*
 * Shows a dialog that asks for a bookmark name and passes the user's OK or Cancel choice to a
 * listener. The listener comes from setListener or, if none was set, from the hosting activity in
 * onAttach, which must then implement BookmarkSaveDialogListener. onCreateDialog inflates the
 * layout and keeps it in dialogView. Each button handler hands this fragment to the listener,
 * which can then call getBookmarkName to read the typed name.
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
import android.widget.EditText;

import jp.co.melvovo.android.localplayer.R;

public class BookmarkSaveDialog extends DialogFragment {
    /**
     * Receives the button clicks; a listener set through setListener before the fragment attaches
     * takes precedence over the activity.
     */
    BookmarkSaveDialog.BookmarkSaveDialogListener listener;

    View dialogView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity is only used as a fallback, so a listener given to setListener before
        // showing the dialog is not overwritten.
        if (listener == null) {
            // DialogFragmentを保持しているActivityが、eventListenerインターフェイスを実装しているかチェック
            try {
                // 実装してない場合は例外発生
                listener = (BookmarkSaveDialog.BookmarkSaveDialogListener) activity;
            } catch (ClassCastException e) {
                // 分かりやすい例外メッセージに差し替え
                throw new ClassCastException(activity.toString() + " must implement BookmarkSaveDialogListener");
            }
        }
    }

    public void setListener(BookmarkSaveDialog.BookmarkSaveDialogListener l){
        listener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Kept in a field because getBookmarkName looks up the text box in it after the dialog has
        // been built.
        dialogView = inflater.inflate(R.layout.dialog_bookmark, null, false);
        builder.setTitle(R.string.str_save_dialog_title)
                .setView(dialogView)
                .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the fragment itself so the listener can read the entered name
                        // through getBookmarkName.
                        listener.onSaveBookmark(BookmarkSaveDialog.this);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancelBookmark(BookmarkSaveDialog.this);
                    }
                });
        return builder.create();
    }

    /**
     * Returns the editText content as typed, possibly empty; dialogView is null until
     * onCreateDialog has run, so this must only be called after the dialog is created.
     */
    public String getBookmarkName(){
        EditText editText = (EditText)dialogView.findViewById(R.id.editText);
        return editText.getText().toString();
    }

    public interface BookmarkSaveDialogListener {
        public void onSaveBookmark(DialogFragment dialog);
        public void onCancelBookmark(DialogFragment dialog);
    }
}
