package jp.co.melvovo.android.localplayer.core.dialog;

import java.io.File;

/**
 * Receives the target index file: the chosen folder joined with the entered name.
 */
public interface IndexFileSelectDialog$FolderSelectDialogCallback {

	void onFolderSelected(File file);
}
