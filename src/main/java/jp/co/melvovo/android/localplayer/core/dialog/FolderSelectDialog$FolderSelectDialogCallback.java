package jp.co.melvovo.android.localplayer.core.dialog;

import java.io.File;

/**
 * Receives the folder chosen in FolderSelectDialog.
 */
public interface FolderSelectDialog$FolderSelectDialogCallback {
        public void onFolderSelected(File dir);
}
