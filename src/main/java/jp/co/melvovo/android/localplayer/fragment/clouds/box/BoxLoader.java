/*
 * Loads, on a background thread, either the contents of a Box folder or the tracks of a playlist
 * file stored on Box into a SearchResult. loadResults picks the path from what the constructor's
 * item holds: no item means the root folder, a FolderItem means that folder, and anything else is
 * parsed as a playlist FileViewItem. Folder listings become folder, audio and playlist rows, which
 * are sorted by the saved sort mode and copied after any header rows into result.extras. Playlists
 * go through a PlaylistParser whose handler downloads the file and looks up sibling files in its
 * Box folder. Audio rows carry a MediaMetaInfo filled from the local cache index when one matches
 * the file's stream URI.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class BoxLoader extends AsyncTaskLoader<SearchResult> {
    private static final String TAG = BoxLoader.class.getSimpleName();
    private BoxAndroidClient client;
    private RecyclerItem item;
    /**
     * Extensions, without a dot, that isPlaylistName accepts; the constructor adds the three
     * values.
     */
    private List<String> playlistExtensions = new ArrayList<String>();
    private Setting setting;
    private DateFormat dateFormat;
    private Handler handler;

    public BoxLoader(Context context, BoxnetService service, RecyclerItem item) {
        super(context);
        this.item = item;
        // The client is fetched once here, and every Box call made by this loader instance goes
        // through it.
        this.client = service.getClient(context);
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
        this.setting = new Setting(context);
        this.handler = new Handler();

        playlistExtensions.add("m3u");
        playlistExtensions.add("m3u8");
        playlistExtensions.add("index");
    }

    /**
     * Builds the row data for one Box audio file. On a cache hit the cached metadata is copied
     * first, and then path2, file name and tag are overwritten with the live Box values. On a
     * miss, the title is the file name and album and artist get placeholder strings. Either way
     * the tag holds the BoxAndroidFile, which getBoxItem reads back when sorting.
     */
    public static MediaMetaInfo getMediaMetaInfo(Context context, BoxAndroidFile file) {
        // For a file id of 12345 this gives boxKey + "://12345"; the same string is the cache
        // lookup key and, on a miss, the item's uri.
        String coverUrl = StreamCacheClient.boxKey + "://" + file.getId();
        Cache cache = CacheIndexHelper.findCacheByUri(context, coverUrl);
        MediaMetaInfo info;
        if (cache != null) {
            info = new MediaMetaInfo();
            info.copyFrom(cache);
            info.setPath2(file.getId());
            info.setFileName(file.getName());
            info.setTag(file);
        } else {
            MediaFileType filetype = MediaFile.getFileType(file.getName());
            info = new MediaMetaInfo();
            info.setUri(coverUrl);
            info.setPath2(file.getId());
            info.setFileName(file.getName());
            info.setTitle(file.getName());
            info.setAlbum(context.getString(R.string.msg_no_album));
            info.setArtist(context.getString(R.string.msg_no_artist));
            // The mime type is set only when the file name maps to a known type; otherwise it
            // stays unset.
            if (filetype != null) {
                info.setMimeType(filetype.mimeType);
            }
            info.setTag(file);
        }
        return info;
    }

    /**
     * Every lookup in this handler casts item.getData() to BoxAndroidFile and reads its parent id,
     * so the items it is given must wrap Box files whose parent is set. The handler keeps its own
     * listing and memoized answers, so each new parser starts with empty state.
     */
    public static PlaylistParser createPlaylistParser(final Context appContext, final BoxAndroidClient boxClient) {
        return new PlaylistParser(appContext, new PlaylistParser.PlaylistHandler() {

            final BoxAndroidClient client = boxClient;
            final Context context = appContext;
            private List<BoxTypedObject> folderEntries;
            private String coverUrl;
            private MediaMetaInfo coverInfo;

            @Override
            public File getFile(FileViewItem item) {
                return downloadToFile(context, client, (BoxAndroidFile) item.getData());
            }

            // Fetches up to 1000 entries, from offset 0, on the first call and returns that same
            // list on later calls, whatever folderId they pass. A Box error is printed and leaves
            // the list holding whatever had been added, possibly nothing, and the folder is not
            // fetched again.
            List<BoxTypedObject> listFolderItems(String folderId) {
                if (folderEntries == null) {
                    folderEntries = new ArrayList<BoxTypedObject>();
                    BoxPagingRequestObject br = BoxPagingRequestObject.pagingRequestObject(1000,
                            0);

                    // Asks Box to return the parent, name, modified date, size and item status
                    // fields with each entry.
                    br.getRequestExtras().addField("item_status");
                    br.getRequestExtras().addField("parent");
                    br.getRequestExtras().addField("name");
                    br.getRequestExtras().addField("modified_at");
                    br.getRequestExtras().addField("size");
                    try {
                        for (BoxTypedObject object : client.getFoldersManager()
                                .getFolderItems(folderId, br).getEntries()) {
                            folderEntries.add(object);
                        }
                    } catch (BoxRestException e) {
                        e.printStackTrace();
                    } catch (BoxServerException e) {
                        e.printStackTrace();
                    } catch (AuthFatalFailureException e) {
                        e.printStackTrace();
                    }
                }
                return folderEntries;
            }

            @Override
            public String getCoverPath(FileViewItem item) {
                // The scan runs only while no cover has been found; if nothing matched, coverUrl
                // stays null and the next call scans the cached list again.
                if (coverUrl == null) {
                    List<BoxTypedObject> items = listFolderItems(((BoxAndroidFile) item.getData())
                            .getParent().getId());

                    for (BoxTypedObject object : items) {
                        if (object instanceof BoxAndroidFile) {
                            BoxAndroidFile file = (BoxAndroidFile) object;

                            String filename = file.getName();
                            // The prefix match is case-sensitive: "cover.jpg" or "front_1.png"
                            // qualify, but "Cover.jpg" does not. The extension must also map to an
                            // image type, and the first match in listing order wins.
                            if (filename.startsWith("cover") || filename.startsWith("art")
                                    || filename.startsWith("disc") || filename.startsWith("front")) {
                                MediaFileType ft = MediaFile.getFileType(filename);
                                if (ft != null && MediaFile.isImageFileType(ft.fileType)) {
                                    // ある
                                    coverUrl = StreamCacheClient.boxKey + "://" + file.getId();
                                    break;
                                }
                            }
                        }
                    }
                }
                return coverUrl;
            }

            @Override
            public MediaMetaInfo findSiblingMediaInfo(FileViewItem playlistItem) {
                // The first audio file in listing order stands in as the sibling whose metadata is
                // returned; once found, it is memoized like the cover.
                if (coverInfo == null) {
                    List<BoxTypedObject> items = listFolderItems(((BoxAndroidFile) playlistItem
                            .getData()).getParent().getId());

                    for (BoxTypedObject object : items) {
                        if (object instanceof BoxAndroidFile) {
                            BoxAndroidFile file = (BoxAndroidFile) object;
                            MediaFileType ft = MediaFile.getFileType(file.getName());
                            if (ft != null && MediaFile.isAudioFileType(ft.fileType)) {
                                coverInfo = getMediaMetaInfo(context, file);
                                break;
                            }
                        }
                    }
                }
                return coverInfo;
            }

            @Override
            public MediaMetaInfo resolveMediaInfo(FileViewItem playlistItem, String resolvedPath) {
                MediaMetaInfo mediaInfo = null;

                List<BoxTypedObject> items = listFolderItems(((BoxAndroidFile) playlistItem
                        .getData()).getParent().getId());

                for (BoxTypedObject object : items) {
                    if (object instanceof BoxAndroidFile) {
                        BoxAndroidFile file = (BoxAndroidFile) object;
                        if (file.getName().equals(resolvedPath)) {
                            mediaInfo = getMediaMetaInfo(context, file);
                            break;
                        }
                    }
                }
                return mediaInfo;
            }
        });
    }

    /**
     * Downloads the whole file into the media cache directory under its Box name. It returns that
     * file, or null if the stream is null or any of the caught errors occurs. The finally block
     * closes the stream on every path.
     */
    public static File downloadToFile(Context context, BoxAndroidClient client, BoxAndroidFile data) {
        InputStream inputStream = null;
        try {
            inputStream = client.getFilesManager().downloadFile(data.getId(), null);
            if (inputStream != null) {
                File cacheDir = Environments.getMediaCacheDir(context);
                File temp = new File(cacheDir, data.getName());
                FileUtil.copyToFile(inputStream, temp);
                // Writes each line of the downloaded file to the debug log.
                logFileLines(temp);
                return temp;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (BoxServerException e) {
            e.printStackTrace();
        } catch (BoxRestException e) {
            e.printStackTrace();
        } catch (AuthFatalFailureException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Reads the file as text one line at a time; any exception is printed and stops the logging,
     * and the file is then not closed.
     */
    private static void logFileLines(File file) {
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String str;
            while ((str = in.readLine()) != null) {
                LogUtil.debug(TAG, str);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SearchResult loadInBackground() {
        return loadResults();
    }

    public SearchResult loadResults() {
        SearchResult result = new SearchResult();
        // A null item and a FolderItem take the same steps and differ only in the folder id that
        // loadFolderItems picks. The else branch is cast to a FileViewItem inside
        // loadPlaylistItems.
        if (item == null) {
            loadFolderItems(result);
            sortResults(result);
        } else if (item.getItem() instanceof FolderItem) {
            loadFolderItems(result);
            sortResults(result);
        } else {
            loadPlaylistItems(result);
            addHeader(result);
        }
        return result;
    }

    /**
     * Requests one page of 1000 entries at offset 0, so entries past the first 1000 are not
     * listed. Folders are always added, audio files become MediaMetaInfo rows, and playlist-named
     * files become FileViewItem rows; other files are left out. On a Box error the trace is
     * printed and the result keeps the rows added before the failure.
     */
    private void loadFolderItems(SearchResult result) {
        String folderId;
        if (item != null) {
            BoxAndroidFolder folder = (BoxAndroidFolder) ((FolderItem) item.getItem()).getData();
            folderId = folder.getId();
        } else {
            // "0" is the id of the Box root folder.
            folderId = "0";
        }
        try {
            BoxPagingRequestObject br = BoxPagingRequestObject.pagingRequestObject(1000, 0);

            br.getRequestExtras().addField("item_status");
            br.getRequestExtras().addField("parent");
            br.getRequestExtras().addField("name");
            br.getRequestExtras().addField("modified_at");
            br.getRequestExtras().addField("size");

            for (BoxTypedObject object : client.getFoldersManager().getFolderItems(folderId, br)
                    .getEntries()) {

                if (object instanceof BoxAndroidFolder) {
                    BoxAndroidFolder cfile = (BoxAndroidFolder) object;
                    FolderItem item = new FolderItem(cfile.getName(), object,
                            R.drawable.ic_folder_white_24dp);
                    result.items.add(new RecyclerItem(item));

                } else if (object instanceof BoxAndroidFile) {
                    BoxAndroidFile cfile = (BoxAndroidFile) object;

                    String filename = cfile.getName();
                    MediaFileType mediaType = MediaFile.getFileType(filename);
                    // The audio check comes first, so a file whose type counts as audio is never
                    // offered as a playlist.
                    if (mediaType != null && MediaFile.isAudioFileType(mediaType.fileType)) {
                        MediaMetaInfo info = getMediaMetaInfo(getContext(), cfile);
                        result.items.add(new RecyclerItem(info));

                    } else {
                        if (isPlaylistName(filename)) {
                            FileViewItem m3u = new FileViewItem(filename, object,
                                    R.drawable.ic_playlist_play_white_24dp);
                            result.items.add(new RecyclerItem(m3u));
                        }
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

    /**
     * Besides sorting, this adds header and index rows to extras when browsing a subfolder; a root
     * listing (null item) gets none. The sorted items are then appended after those rows.
     */
    private void sortResults(SearchResult result) {
        if (item != null) {
            HeaderInfo head = new HeaderInfo(getContext().getString(R.string.lbl_current_dir));
            RecyclerItem headitem = new RecyclerItem(head);
            result.extras.add(headitem);
        }
        if (item != null) {
            IndexInfo idx = new IndexInfo(item.getTitle());
            RecyclerItem indexitem = new RecyclerItem(idx);
            result.extras.add(indexitem);
        }
        // The mode is read once per sort, so every comparison uses the same mode.
        final int sortOrder = setting.getMediafileSongsSortMode();
        Collections.sort(result.items, new Comparator<RecyclerItem>() {
            final BoxLoader loader = BoxLoader.this;
            final int sortMode = sortOrder;

            @Override
            public int compare(RecyclerItem lhs, RecyclerItem rhs) {
                BoxItem linfo = loader.getBoxItem(lhs);
                BoxItem rinfo = loader.getBoxItem(rhs);
                int ret = 0;
                // 0 sorts by modification date, anything else by name
                if (sortMode == 0) {
                    // Mode 0 sorts ascending by modified time, and a missing date counts as 0, so
                    // undated items come first. For example, times 1000 and 2000 give -1, which
                    // puts the left item first.
                    Date ld = linfo.dateModifiedAt();
                    Date rd = rinfo.dateModifiedAt();

                    Long l = Long.valueOf((ld != null) ? ld.getTime() : 0);
                    Long r = Long.valueOf((rd != null) ? rd.getTime() : 0);
                    ret = l.compareTo(r);
                } else {
                    // Any other mode sorts ascending by the sort key of the name.
                    ret = MiscUtils.toSortKey(linfo.getName())
                            .compareTo(MiscUtils.toSortKey(rinfo.getName()));
                }
                return ret;
            }
        });
        // The final extras order is the header, then the index, then the sorted items.
        result.extras.addAll(result.items);
    }

    /**
     * Keeps the order that the parser returns, without sorting. An IOException is printed and
     * leaves items empty.
     */
    private void loadPlaylistItems(SearchResult result) {
        try {
            PlaylistParser parser = createPlaylistParser(getContext(), client);
            List<MediaMetaInfo> list = parser.parse((FileViewItem) item.getItem());
            for (int i = 0; i < list.size(); i++) {
                MediaMetaInfo info = list.get(i);
                result.items.add(new RecyclerItem(info));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the same header rows as sortResults, but appends the items in parse order.
     */
    private void addHeader(SearchResult result) {
        if (item != null) {
            HeaderInfo head = new HeaderInfo(getContext().getString(R.string.lbl_current_dir));
            RecyclerItem headitem = new RecyclerItem(head);
            result.extras.add(headitem);
        }

        if (item != null) {
            IndexInfo idx = new IndexInfo(item.getTitle());
            RecyclerItem indexitem = new RecyclerItem(idx);
            result.extras.add(indexitem);
        }
        result.extras.addAll(result.items);
    }

    /**
     * Recovers the Box object behind a row: the folder's data, the file's data, or the tag that
     * getMediaMetaInfo set. Any other row type gives null.
     */
    private BoxItem getBoxItem(RecyclerItem item) {
        BoxItem linfo = null;
        if (item.getItem() instanceof FolderItem) {
            linfo = (BoxAndroidFolder) ((FolderItem) item.getItem()).getData();
        } else if (item.getItem() instanceof FileViewItem) {
            linfo = (BoxAndroidFile) ((FileViewItem) item.getItem()).getData();
        } else if (item.getItem() instanceof MediaMetaInfo) {
            linfo = (BoxAndroidFile) ((MediaMetaInfo) item.getItem()).getTag();
        }
        return linfo;
    }

    /**
     * The extension must match a list entry exactly, including letter case.
     */
    private boolean isPlaylistName(String name) {
        return (playlistExtensions != null) && (name != null)
               && playlistExtensions.contains(FileUtil.getExtension(name));
    }

}
