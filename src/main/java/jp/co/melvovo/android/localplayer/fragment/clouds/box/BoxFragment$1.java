package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.R;

/**
 * Expands a selected folder into its direct entries for playback: subfolders plus audio files, one
 * level only.
 */
class BoxFragment$1 implements ItemSelector {
    final BoxFragment fragment;

    @Override
    public List<RecyclerItem> selectItems(RecyclerItem recyclerItem) {
        List<RecyclerItem> results = new ArrayList<RecyclerItem>();
        if(recyclerItem.getItem() instanceof FolderItem) {
            BoxAndroidFolder root = (BoxAndroidFolder)((FolderItem)recyclerItem.getItem()).getData();
            try {
                // Asks for up to 1000 entries from offset 0; larger folders are cut at 1000.
                BoxPagingRequestObject paging = BoxPagingRequestObject.pagingRequestObject(1000, 0);
                for (BoxTypedObject boxItem : fragment.boxnetService.getClient(fragment.getActivity()).getFoldersManager().getFolderItems(root.getId(), paging).getEntries()) {
                    if(boxItem instanceof BoxAndroidFolder) {
                        BoxAndroidFolder folderItem = (BoxAndroidFolder)boxItem;
                        FolderItem item2 = new FolderItem(folderItem.getName(), folderItem, R.drawable.folder_close);
                        RecyclerItem item3 = new RecyclerItem(item2);
                        results.add(item3);
                    } else if(boxItem instanceof BoxAndroidFile) {
                        RecyclerItem item2 = null;
                        MediaFile.MediaFileType type = MediaFile.getFileType(((BoxAndroidFile) boxItem).getName());
                        // Files of unknown or non-audio type are left out.
                        if (type != null && MediaFile.isAudioFileType(type.fileType)) {
                            MediaMetaInfo info = BoxLoader.getMediaMetaInfo(fragment.getActivity(), (BoxAndroidFile) boxItem);
                            item2 = new RecyclerItem(info);
                            results.add(item2);
                        }
                    }
                }
            } catch (BoxServerException e) {
                e.printStackTrace();
            } catch (BoxRestException e) {
                e.printStackTrace();
            } catch (AuthFatalFailureException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    BoxFragment$1(BoxFragment fragment) {
        this.fragment = fragment;
    }
}
