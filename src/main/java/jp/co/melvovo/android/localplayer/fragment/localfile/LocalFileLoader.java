package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import jp.co.melvovo.android.localplayer.R;

/**
 * Loads one directory level or one playlist's entries off the UI thread; currentItem null means
 * the filesystem root, a FolderItem means that directory, anything else is treated as a playlist
 * FileViewItem.
 */
public class LocalFileLoader extends AsyncTaskLoader<SearchResult> {
    private static final String TAG = LocalFileLoader.class.getSimpleName();
    private final File externalStorageDir = Environment.getExternalStorageDirectory();
    private Setting setting;
    private DateFormat dateFormat;
    private RecyclerItem currentItem;
    /**
     * Compared against FileUtil.getExtension output, so matching depends on the case that helper
     * returns.
     */
    private List<String> playlistExtensions = new ArrayList<String>();

    @Override
    public SearchResult loadInBackground() {
        SearchResult item = loadSearchResult();
        return item;
    }

    public LocalFileLoader(Context context, RecyclerItem parentFolder) {
        super(context);
        currentItem = parentFolder;
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        setting = new Setting(context);
        playlistExtensions.add("m3u");
        playlistExtensions.add("m3u8");
        playlistExtensions.add("index");
    }

    public static PlaylistParser createPlaylistParser(final Context context) {
        PlaylistParser parser = new PlaylistParser(context, new LocalFileLoader$1(context));
        return parser;
    }

    public SearchResult loadSearchResult() {
        SearchResult searchResult = new SearchResult();
        // The root and folder branches are identical; they differ only inside addFileEntries and
        // addHeaderAndSortedItems, which check currentItem for null themselves.
        if(currentItem == null) {
            addFileEntries(searchResult);
            addHeaderAndSortedItems(searchResult);
        } else if(currentItem.getItem() instanceof FolderItem) {
            addFileEntries(searchResult);
            addHeaderAndSortedItems(searchResult);
        } else {
            addPlaylistItems(searchResult);
            addPlaylistHeader(searchResult);
        }
        return searchResult;
    }

    private void addFileEntries(SearchResult searchResult) {
        File dir = currentItem == null ? new File("/") : (File) ((FolderItem) currentItem.getItem())
                .getData();
        // listFiles returns null for unreadable or vanished directories; the result then stays
        // empty instead of failing.
        File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isDirectory()) {
                    FolderItem folder = new FolderItem(listFiles[i].getName(), listFiles[i],
                            R.drawable.folder_close);
                    searchResult.items.add(new RecyclerItem(folder));
                } else {
                    String name = listFiles[i].getName();
                    MediaFile.MediaFileType type = MediaFile.getFileType(name);
                    // Audio files whose metadata lookup returns null are silently dropped; other
                    // non-playlist files are never listed.
                    if (type != null && MediaFile.isAudioFileType(type.fileType)) {
                        MediaMetaInfo mediaMetaInfo = MediaUtils.getMediaMetaInfo(getContext(),
                                listFiles[i]);
                        if (mediaMetaInfo != null) {
                            searchResult.items.add(new RecyclerItem(mediaMetaInfo));
                        }
                    } else if(isPlaylistFile(name)) {
                        FileViewItem folder = new FileViewItem(listFiles[i].getName(),
                                listFiles[i], R.drawable.icons_playlist);
                        searchResult.items.add(new RecyclerItem(folder));
                    }
                }
            }
        }
    }

    private void addHeaderAndSortedItems(SearchResult searchResult) {
        if (currentItem != null) {
            HeaderInfo headerInfo0 = new HeaderInfo(getContext().getString(R.string.lbl_current_dir));
            RecyclerItem headerItem0 = new RecyclerItem(headerInfo0);
            searchResult.extras.add(headerItem0);
            String title = currentItem.getTitle();
            // Only the current directory's own title is rewritten for the external storage root;
            // its subfolders keep their plain titles.
            if (((FolderItem) currentItem.getItem()).getData().equals(externalStorageDir)) {
                title = String.format(getContext().getString(R.string.trak_sd_folder),
                        externalStorageDir);
            }
            IndexInfo index = new IndexInfo(title);
            RecyclerItem parentPath = new RecyclerItem(index);
            searchResult.extras.add(parentPath);

        } else {
            // At the root, external storage is offered as a shortcut only while mounted, placed in
            // extras ahead of the sorted root entries.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                FolderItem folder = new FolderItem(String.format(
                        getContext().getString(R.string.trak_sd_folder), externalStorageDir),
                        externalStorageDir, R.drawable.folder_sd);
                searchResult.extras.add(new RecyclerItem(folder));
            }
        }

        int sort = setting.getMediafileSongsSortMode();
        // Items are sorted in place before being appended, so extras ends up as headers followed
        // by the sorted listing.
        Collections.sort(searchResult.items, new LocalFileLoader$2(this, sort));
        searchResult.extras.addAll(searchResult.items);
    }

    private void addPlaylistItems(SearchResult searchResult) {
        PlaylistParser parser = createPlaylistParser(getContext());
        try {
            // An IOException from parsing leaves the result empty rather than aborting the load.
            FileViewItem playlistFile = (FileViewItem) currentItem.getItem();
            List<MediaMetaInfo> items = parser.parse(playlistFile);
            for (int i = 0; i < items.size(); i++) {
                MediaMetaInfo mediaMetaInfo = items.get(i);
                MediaFile.MediaFileType type = MediaFile.getFileType(mediaMetaInfo.getTitle());
                searchResult.items.add(new RecyclerItem(mediaMetaInfo));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void addPlaylistHeader(SearchResult searchResult) {
        if (currentItem != null) {
            HeaderInfo headerInfo0 = new HeaderInfo(getContext().getString(R.string.lbl_current_dir));
            RecyclerItem headerItem0 = new RecyclerItem(headerInfo0);
            searchResult.extras.add(headerItem0);
            String title = currentItem.getTitle();
            IndexInfo index = new IndexInfo(title);
            RecyclerItem parentPath = new RecyclerItem(index);
            searchResult.extras.add(parentPath);
        }
        // Playlist entries keep file order; unlike folders they are never sorted.
        searchResult.extras.addAll(searchResult.items);
    }

    /**
     * Returns null for item types it does not recognise; the comparator treats such pairs as
     * equal.
     */
    File toFile(RecyclerItem item) {
        if (item.getItem() instanceof FolderItem) {
            return (File) ((FolderItem) item.getItem()).getData();
        } else if (item.getItem() instanceof FileViewItem) {
            return (File) ((FileViewItem) item.getItem()).getData();
        } else if(item.getItem() instanceof MediaMetaInfo) {
            return new File(((MediaMetaInfo)item.getItem()).getPath2());
        }
        return null;
    }

    private boolean isPlaylistFile(String name) {
        if(playlistExtensions != null && name != null) {
           return playlistExtensions.contains(FileUtil.getExtension(name));
        }
        return false;
    }
}
