/*
 * Builds, off the main thread, the rows for one level of a local file browser: either a directory
 * listing or the tracks of one playlist file. loadSearchResult picks the path from currentItem. A
 * null item or a folder lists the directory, adds header rows and sorts by the saved sort mode.
 * Any other item is parsed as a playlist through PlaylistParser with a FolderPlaylistHandler. Rows
 * are first collected in items and then appended after the header rows in extras, so extras holds
 * the final display order. ItemComparator maps rows back to files through toFile to compare them.
 */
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
import java.util.Comparator;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class LocalFileLoader extends AsyncTaskLoader<SearchResult> {
    private static final String TAG = LocalFileLoader.class.getSimpleName();
    /**
     * Read once per loader; equals against a folder's File is how the storage root gets its
     * special title.
     */
    private final File externalStorageDir = Environment.getExternalStorageDirectory();
    private Setting setting;
    private DateFormat dateFormat;
    private RecyclerItem currentItem;
    /**
     * Matched with List.contains against FileUtil.getExtension, so an extension must equal one of
     * these entries exactly to count as a playlist.
     */
    private List<String> playlistExtensions = new ArrayList<String>();

    @Override
    public SearchResult loadInBackground() {
        SearchResult item = loadSearchResult();
        return item;
    }

    /**
     * parentFolder may be null, which means the listing starts at the filesystem root "/".
     */
    public LocalFileLoader(Context context, RecyclerItem parentFolder) {
        super(context);
        currentItem = parentFolder;
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        setting = new Setting(context);
        playlistExtensions.add("m3u");
        playlistExtensions.add("m3u8");
        playlistExtensions.add("index");
    }

    /**
     * Each call makes a new handler, so its cover and sibling caches start empty for every parser.
     */
    public static PlaylistParser createPlaylistParser(final Context context) {
        PlaylistParser parser = new PlaylistParser(context, new FolderPlaylistHandler(context));
        return parser;
    }

    /**
     * A null item and a folder take the same steps. The else branch casts the item to
     * FileViewItem, so any non-folder item passed in must be a playlist FileViewItem.
     */
    public SearchResult loadSearchResult() {
        SearchResult searchResult = new SearchResult();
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
        // The cast holds because this is only reached for a null item or a FolderItem.
        File dir = currentItem == null ? new File("/") : (File) ((FolderItem) currentItem.getItem())
                .getData();
        // listFiles returns null when dir is not a readable directory; items then stays empty, and
        // only the header rows are shown.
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
                    // Audio files are kept only when their metadata could be read; a null
                    // MediaMetaInfo drops the file.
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

    /**
     * Inside a folder, this adds a label row and a row with the folder's title. At the root, it
     * adds only a shortcut to external storage, and only while that storage is mounted.
     */
    private void addHeaderAndSortedItems(SearchResult searchResult) {
        if (currentItem != null) {
            HeaderInfo headerInfo0 = new HeaderInfo(getContext().getString(R.string.lbl_current_dir));
            RecyclerItem headerItem0 = new RecyclerItem(headerInfo0);
            searchResult.extras.add(headerItem0);
            String title = currentItem.getTitle();
            // The storage root gets the formatted storage title in place of its plain name.
            if (((FolderItem) currentItem.getItem()).getData().equals(externalStorageDir)) {
                title = String.format(getContext().getString(R.string.trak_sd_folder),
                        externalStorageDir);
            }
            IndexInfo index = new IndexInfo(title);
            RecyclerItem parentPath = new RecyclerItem(index);
            searchResult.extras.add(parentPath);

        } else {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                FolderItem folder = new FolderItem(String.format(
                        getContext().getString(R.string.trak_sd_folder), externalStorageDir),
                        externalStorageDir, R.drawable.folder_sd);
                searchResult.extras.add(new RecyclerItem(folder));
            }
        }

        // Only items is sorted, so the header rows added above stay on top.
        int sort = setting.getMediafileSongsSortMode();
        Collections.sort(searchResult.items, new ItemComparator(this, sort));
        // items keeps its own sorted copy while extras gets headers followed by the same rows.
        searchResult.extras.addAll(searchResult.items);
    }

    private void addPlaylistItems(SearchResult searchResult) {
        PlaylistParser parser = createPlaylistParser(getContext());
        // A parse IOException is only printed; the result keeps whatever rows were added before
        // it, possibly none.
        try {
            FileViewItem playlistFile = (FileViewItem) currentItem.getItem();
            List<MediaMetaInfo> items = parser.parse(playlistFile);
            for (int i = 0; i < items.size(); i++) {
                MediaMetaInfo mediaMetaInfo = items.get(i);
                MediaFile.MediaFileType type = MediaFile.getFileType(mediaMetaInfo.getTitle());
                // Playlist rows keep file order and are never sorted.
                searchResult.items.add(new RecyclerItem(mediaMetaInfo));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike addHeaderAndSortedItems, there is no storage-root title and no shortcut row.
     */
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
        searchResult.extras.addAll(searchResult.items);
    }

    /**
     * Package-private for ItemComparator. Any other item type returns null, which makes the
     * comparator treat the pair as equal.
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

    /**
     * A null name yields false rather than a lookup.
     */
    private boolean isPlaylistFile(String name) {
        if(playlistExtensions != null && name != null) {
           return playlistExtensions.contains(FileUtil.getExtension(name));
        }
        return false;
    }

    /**
     * Resolves playlist entries against the playlist file's own folder. coverPath and siblingInfo
     * are cached once found, so later calls return the first result whatever item is passed.
     */
    static final class FolderPlaylistHandler implements PlaylistParser.PlaylistHandler {
        private String coverPath;
        private MediaMetaInfo siblingInfo;
        final Context context;

        FolderPlaylistHandler(Context context) {
            this.context = context;
        }

        @Override
        public File getFile(FileViewItem folder) {
            return (File) folder.getData();
        }

        @Override
        public String getCoverPath(FileViewItem folder) {
            // The folder is scanned only until a cover is found; a null result is searched again
            // on the next call.
            if(coverPath == null) {
                File file = (File) folder.getData();
                // The cover is looked up in the playlist file's folder.
                File[] files = file.getParentFile().listFiles();
                if(files != null) {
                    for(int i = 0; i < files.length; i++) {
                        String name = files[i].getName().toLowerCase();
                        // Prefix test on the lower-cased name: "Cover.JPG" matches as "cover.jpg"
                        // if it is an image type. The first match in listFiles order wins.
                        if(name.startsWith("cover") || name.startsWith("art") || name.startsWith("disc")
                                || name.startsWith("front")) {
                            MediaFile.MediaFileType type = jp.co.melvovo.android.localplayer.media.MediaFile.getFileType(files[i].getName());
                            if(type != null && jp.co.melvovo.android.localplayer.media.MediaFile.isImageFileType(type.fileType)) {
                                coverPath = files[i].getAbsolutePath();
                                break;
                            }
                        }
                    }
                }
            }
            return coverPath;
        }

        @Override
        public MediaMetaInfo findSiblingMediaInfo(FileViewItem folder) {
            if(siblingInfo == null) {
                File file = (File) folder.getData();
                File[] files = file.getParentFile().listFiles();
                if(files != null) {
                    // A sibling is an audio file whose name starts with the playlist's full file
                    // name. For example, "live.index.flac" matches for "live.index", while the
                    // playlist itself is skipped as non-audio.
                    String base = file.getName();
                    for(int i = 0; i < files.length; i++) {
                        if(files[i].getName().startsWith(base)) {
                            MediaFile.MediaFileType type = jp.co.melvovo.android.localplayer.media.MediaFile.getFileType(files[i].getName());
                            if(type != null && jp.co.melvovo.android.localplayer.media.MediaFile.isAudioFileType(type.fileType)) {
                                // Built from path and MIME type only; no metadata is read here.
                                siblingInfo = new MediaMetaInfo(
                                        files[i].getAbsolutePath(),
                                        type.mimeType);
                                break;
                            }
                        }
                    }
                }
            }
            return siblingInfo;
        }

        @Override
        public MediaMetaInfo resolveMediaInfo(FileViewItem playlistFile,
                                              String relativePath) {
            File base = (File) playlistFile.getData();
            // Relative entries resolve against the playlist's folder: "sub/a.mp3" in
            // /music/list.m3u becomes /music/sub/a.mp3.
            File file = new File(relativePath);
            if(!file.isAbsolute()) {
                file = new File(base.getParentFile(), relativePath);
            }
            // A missing or non-audio target returns null, and each caller then skips the entry or
            // falls back.
            if(file.exists()) {
                MediaFile.MediaFileType type = jp.co.melvovo.android.localplayer.media.MediaFile.getFileType(file.getName());
                if(type != null && jp.co.melvovo.android.localplayer.media.MediaFile.isAudioFileType(type.fileType)) {
                    MediaMetaInfo mediaMetaInfo = MediaUtils.getMediaMetaInfo(context, file);
                    return mediaMetaInfo;
                }
            }
            return null;
        }
    }

    static class ItemComparator implements Comparator<RecyclerItem> {
        final LocalFileLoader loader;
        final int sortMode;

        ItemComparator(LocalFileLoader loader, int sort) {
            this.loader = loader;
            sortMode = sort;
        }

        @Override
        public int compare(RecyclerItem lhs, RecyclerItem rhs) {
            return compareItems(lhs, rhs);
        }

        public int compareItems(RecyclerItem lhs,
                                RecyclerItem rhs) {
            File l = loader.toFile(lhs);
            File r = loader.toFile(rhs);
            // If either row has no file, the pair compares as equal and keeps its relative place.
            if(l != null && r != null) {
                switch(sortMode) {
                    case 0:
                        // Mode 0 orders by modification time, oldest first.
                        return (Long
                                .valueOf(l.lastModified())
                                .compareTo(
                                        (Long
                                                .valueOf(r
                                                        .lastModified()))));
                    case 1:
                    // Mode 1 and any unknown mode order by the name sort key from
                    // MiscUtils.toSortKey.
                    default:
                        return (MiscUtils.toSortKey(l
                                .getName())
                                .compareTo(MiscUtils.toSortKey(r
                                        .getName())));
                }
            }
            return 0;
        }
    }
}
