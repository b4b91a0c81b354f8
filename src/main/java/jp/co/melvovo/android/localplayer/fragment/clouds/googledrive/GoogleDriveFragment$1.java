package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Lists the playable media of one Drive folder, with subfolders, for the play queue; any other
 * item gives an empty list.
 */
class GoogleDriveFragment$1 implements ItemSelector {
    final GoogleDriveFragment fragment;

    GoogleDriveFragment$1(GoogleDriveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public List<RecyclerItem> selectItems(RecyclerItem item) {
        List<RecyclerItem> items = new ArrayList<>();
        if (!(item.getItem() instanceof FolderItem))
            return items;
        File folder = (File) ((FolderItem) item.getItem())
                .getData();
        String query;
        FileList filelist;
        Iterator<File> iterator;
        // A null folder is queried with a null id, in the same way as the loader's root listing.
        if (folder == null)
            query = GoogleDriveLoader.buildQuery(null);
        else
            query = GoogleDriveLoader.buildQuery(folder.getId());
        try {
            // Network calls run on the calling thread, so this must not be called on the main
            // thread.
            Drive.Files.List list = fragment.service.getDriveService((Context) fragment.getActivity())
                    .files().list();
            list.setQ(query);
            // Fetches page after page until the next-page token is null or empty, so large folders
            // are read whole.
            do {
                filelist = list.execute();
                for (iterator = filelist.getItems().iterator(); iterator.hasNext(); ) {
                    File file = iterator.next();
                    // Any MIME type containing "folder" counts as a folder; other files are kept
                    // only if their name maps to a playable type.
                    if (file.getMimeType().contains("folder")) {
                        FolderItem folderItem = new FolderItem(file.getTitle(), file, R.drawable.fi_folder);
                        items.add(new RecyclerItem(folderItem));
                    } else {
                        MediaFile.MediaFileType type = MediaFile.getFileType(file.getOriginalFilename());
                        if (type != null && MediaFile.isPlayableFileType(type.fileType)) {
                            MediaMetaInfo info = GoogleDriveLoader.toMediaMetaInfo(fragment.getActivity(), file);
                            items.add(new RecyclerItem(info));
                        }
                    }
                }

                list.setPageToken(filelist.getNextPageToken());
            } while (list.getPageToken() != null && list.getPageToken().length() > 0);
            return items;
        } catch (UserRecoverableAuthIOException authException) {
            LogUtil.errorWithException(GoogleDriveFragment.LOG_TAG, "UserRecoverableAuthIOException", authException);
            EventBus.getDefault().post(new GoogleDriveFragment.GoogleAuthCheck(authException));
            return items;
        } catch (GoogleAuthIOException googleAuthException) {
            googleAuthException.printStackTrace();
            return items;
        } catch (IOException ioException) {
            ioException.printStackTrace();
            return items;
        }
    }
}
