package jp.co.melvovo.android.localplayer.core.dialog;

import java.io.File;

/**
 * Receives the image file chosen in the dialog.
 */
public interface ImageFileSelectDialog$FolderSelectDialogCallback {

	void onFolderSelected(File file);
}
