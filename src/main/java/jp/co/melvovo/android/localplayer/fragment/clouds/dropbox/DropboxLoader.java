/*
 * Loads, on a background thread, the list shown for one Dropbox location: either a folder's
 * contents (the root when no item is given) or the tracks named in a playlist file. Folder
 * listings keep subfolders, playable media and playlist files, and sort them by modified date or
 * by name depending on a setting. Playlist listings come from a PlaylistParser whose handler
 * downloads the playlist, fetches its parent folder once to find cover art and a sibling track,
 * and resolves each listed path through Dropbox metadata. Media entries become MediaMetaInfo,
 * reusing cached metadata when the cache index holds the same URI. Dropbox and I/O errors are
 * printed and leave the result partial or empty.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DropboxLoader extends AsyncTaskLoader {
    private static final String TAG = DropboxLoader.class.getSimpleName();
    /**
     * Client taken from DropboxService.getApi, which keeps one static instance, so every loader
     * shares the same session.
     */
    private DropboxAPI<AndroidAuthSession> api;
    private Setting setting;
    private java.text.DateFormat dateFormat;
    /**
     * Extensions without the dot that mark a file as a playlist; isPlaylistFile matches them
     * exactly, so the case must agree with what FileUtil.getExtension returns.
     */
    private List<String> extensions = new ArrayList<String>();

    /**
     * Null means the root folder, a FolderItem means that folder, and any other item is treated as
     * a playlist FileViewItem.
     */
    private RecyclerItem recyclerItem;

    /**
     * The client, date format and settings are resolved here at construction, before any
     * background work starts.
     */
    public DropboxLoader(Context context, DropboxService service, RecyclerItem recyclerItem) {
        super(context);
        this.recyclerItem = recyclerItem;
        api = service.getApi(getContext());
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        setting = new Setting(context);
        extensions.add("m3u");
        extensions.add("m3u8");
        extensions.add("index");
    }

    @Override
    public Object loadInBackground() {
        // The raw AsyncTaskLoader type makes this return Object; the value is always the
        // SearchResult built by loadSearchResult.
        return loadSearchResult();
    }

    /**
     * Builds display metadata for a Dropbox file, keyed by a URI made of the Dropbox scheme and
     * the path, e.g. path "/Music/a.mp3" gives dropboxKey + "://" + "/Music/a.mp3". On a cache hit
     * the cached fields are copied; on a miss the title is the file name and album and artist get
     * the localized unknown strings. Both branches store the entry as the tag, which getEntry
     * later reads back for sorting.
     */
    public static MediaMetaInfo toMediaMetaInfo(Context context, DropboxAPI.Entry entry) {
        MediaMetaInfo d = new MediaMetaInfo();

        String key = StreamCacheClient.dropboxKey + "://" + entry.path;
        Cache cache = CacheIndexHelper.findCacheByUri(context, key);
        if(cache!=null) {
            d.copyFrom(cache);
            d.setPath2(entry.path);
            d.setFileName(entry.fileName());
            d.setTag(entry);
        } else {
          d.setUri(key);
          d.setPath2(entry.path);
          d.setFileName(entry.fileName());
          d.setTitle(entry.fileName());
          d.setAlbum(context.getString(R.string.unknown_album));
          d.setArtist(context.getString(R.string.unknown_artist));
          d.setMimeType(entry.mimeType);
          d.setTag(entry);
        }
        return d;
    }

    /**
     * The handler keeps its parent folder, cover path and sibling info across calls, so a parser
     * should serve a single playlist; values found for the first item are reused for every later
     * one.
     */
    public static PlaylistParser createPlaylistParser(final Context context, final DropboxAPI<AndroidAuthSession> api) {
        return new PlaylistParser(context, new PlaylistParser.PlaylistHandler() {

            // Stays null until a matching image is found, so a folder without cover art is
            // rescanned on every call.
            private String coverPath;
            private MediaMetaInfo coverInfo;
            private DropboxAPI.Entry parentEntry;

            DropboxAPI.Entry fetchParentEntry(DropboxAPI.Entry entry) {
                // The parent is fetched once; on failure it stays null, a later call retries, and
                // callers then return null.
                if (parentEntry == null) {
                    try {
                        parentEntry = api.metadata(entry.parentPath(), 0, null, true, null);
                    } catch (DropboxException e) {
                        e.printStackTrace();
                    }
                }
                return parentEntry;
            }

            @Override
            public File getFile(FileViewItem item) {
                // Downloads the playlist itself into the media cache; null when the download
                // fails.
                DropboxAPI.Entry e = (DropboxAPI.Entry) item.getData();
                return downloadFile(context, api, e);
            }

            @Override
            public String getCoverPath(FileViewItem item) {
                // Takes the first entry, in the folder's listed order, whose lower-cased name
                // starts with one of the prefixes and whose type is an image, e.g. "Cover.JPG"
                // becomes "cover.jpg" and matches "cover".
                if (coverPath == null) {
                    DropboxAPI.Entry parent = fetchParentEntry((DropboxAPI.Entry) item.getData());
                    if (parent == null) {
                        return null;
                    }
                    for (DropboxAPI.Entry entry : parent.contents) {
                        String filename = entry.fileName().toLowerCase();
                        if (filename.startsWith("cover") || // cover_fr.jpg
                                filename.startsWith("art") || // AlbumArt.jpg
                                filename.startsWith("disc") || // disc.jpg
                                filename.startsWith("front") // front_m.jpg
                                ) {
                            MediaFileType type = MediaFile.getFileType(filename);
                            if (type != null && MediaFile.isImageFileType(type.fileType)) {
                                coverPath = entry.path;
                                break;
                            }
                        }
                    }
                }
                return coverPath;
            }

            @Override
            public MediaMetaInfo findSiblingMediaInfo(FileViewItem item) {
                // Looks in the playlist's folder for the first playable entry whose name begins
                // with the whole playlist file name, extension included, e.g. for "live.m3u" the
                // entry "live.m3u.flac" matches but "live.flac" does not; a hit is cached for
                // later calls.
                if (coverInfo == null) {
                  DropboxAPI.Entry e = (DropboxAPI.Entry) item.getData();
                  DropboxAPI.Entry parent = fetchParentEntry(e);
                  if (parent == null) {
                      return null;
                  }
                  String filename = e.fileName();
                  for (DropboxAPI.Entry entry : parent.contents) {
                      if (entry.fileName().startsWith(filename)){
                          MediaFileType type = MediaFile.getFileType(entry.fileName());
                          if (type != null && MediaFile.isPlayableFileType(type.fileType)) {
                              coverInfo = toMediaMetaInfo(context, entry);
                              break;
                          }
                      }
                  }
                }
                return coverInfo;
            }

            @Override
            public MediaMetaInfo resolveMediaInfo(FileViewItem item, String path) {
                DropboxAPI.Entry result = null;
                try {
                    DropboxAPI.Entry parent = (DropboxAPI.Entry) item.getData();
                    // Relative paths are resolved against the folder holding the playlist, e.g.
                    // playlist "/Music/list.m3u" and line "a/b.mp3" give "/Music/a/b.mp3";
                    // absolute paths go to Dropbox unchanged.
                    if (!new File(path).isAbsolute()) {
                        result = api.metadata(new File(parent.parentPath(), path).getPath(), 0, null, true, null);
                    } else {
                        result = api.metadata(path, 0, null, true, null);
                    }
                    // Entries that are missing, not playable or not found by Dropbox all yield
                    // null, so the parser gets no info for that line.
                    if (result != null) {
                        MediaFileType type = MediaFile.getFileType(result.fileName());
                        if (type != null && MediaFile.isPlayableFileType(type.fileType)) {
                            return toMediaMetaInfo(context, result);
                        }
                    }
                } catch (DropboxException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Asks Dropbox for a direct media link, fetches it with a new HTTP client and writes the body
     * into the media cache directory under the entry's bare file name. Returns the written file,
     * or null when the link is empty or any Dropbox or I/O error occurs; the response stream is
     * closed in finally on every path.
     */
    public static File downloadFile(Context context, DropboxAPI<AndroidAuthSession> api, DropboxAPI.Entry entry) {
        InputStream is = null;
        try {
            DropboxAPI.DropboxLink url = api.media(entry.path, false);
            if (url != null && url.url.length() > 0) {
                File tmp = Environments.getMediaCacheDir(context);
                File f = new File(tmp, entry.fileName());

                HttpClient cli = new DefaultHttpClient();
                HttpGet method = new HttpGet(url.url);

                HttpResponse resp = cli.execute(method);
                is = resp.getEntity().getContent();
                FileUtil.writeToFile(is, f);

                // In debug mode the downloaded file is echoed to the log line by line, which is
                // readable for text playlists.
                if (Setting.isDebugMode()) {
                    logFileLines(f);
                }
                return f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DropboxException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Reads the file as text and logs each line; any exception is printed and stops the dump.
     */
    private static void logFileLines(File f) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(f));
            String line;
            for (; ; ) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                LogUtil.debug(TAG, line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The root and a folder share one path (list, then sort with headers); any other item is
     * parsed as a playlist and keeps the parser's order. A DropboxException leaves whatever was
     * added so far.
     */
    public SearchResult loadSearchResult() {
        SearchResult result = new SearchResult();
        try {
            if(recyclerItem==null){
                addEntries(result);
                addHeadersAndSortedEntries(result);
            }else if(recyclerItem.getItem() instanceof FolderItem){
                addEntries(result);
                addHeadersAndSortedEntries(result);
            }else{
                addPlaylistEntries(result);
                addHeaders(result);
            }
        } catch (DropboxException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Fetches fresh metadata with children for "/" or for the selected folder's path, then keeps
     * directories, playable files and playlist files in that priority order; every other file is
     * dropped.
     */
    private void addEntries(SearchResult result) throws DropboxException {
        DropboxAPI.Entry entry;

        if(recyclerItem == null) {
            entry = api.metadata("/", 0, null, true, null);
        }else{
            DropboxAPI.Entry pentry = (DropboxAPI.Entry) ((FolderItem) recyclerItem.getItem()).getData();
            entry = api.metadata(pentry.path, 0, null, true, null);
        }

        // Contents can be null, in which case the result simply stays empty.
        if (entry.contents != null) {
            for (DropboxAPI.Entry e : entry.contents) {
                if (e.isDir) {
                    FolderItem item = new FolderItem(e.fileName(), e, R.drawable.icons_folder);
                    result.items.add(new RecyclerItem(item));
                } else {
                    String filename = e.fileName();
                    MediaFileType type = MediaFile.getFileType(filename);
                    if (type != null && MediaFile.isPlayableFileType(type.fileType)) {
                        MediaMetaInfo item = toMediaMetaInfo(getContext(), e);
                        result.items.add(new RecyclerItem(item));
                    } else if (isPlaylistFile(filename)) {
                        FileViewItem item = new FileViewItem(e.fileName(), e, R.drawable.icons_playlist);
                        result.items.add(new RecyclerItem(item));
                    }
                }
            }
        }
    }

    /**
     * Puts a search header and an index row carrying the item's title at the front of extras when
     * below the root, then appends the sorted items, so extras holds the header rows followed by
     * the same sorted list as items.
     */
    private void addHeadersAndSortedEntries(SearchResult result) {
        if (recyclerItem != null) {
            HeaderInfo header1 = new HeaderInfo(getContext().getString(R.string.menu_search));
            RecyclerItem headerItem1 = new RecyclerItem(header1);
            result.extras.add(headerItem1);

            IndexInfo index = new IndexInfo(recyclerItem.getTitle());
            RecyclerItem indexItem = new RecyclerItem(index);
            result.extras.add(indexItem);
        }
        // Read once before sorting so every comparison uses the same mode.
        final int sortByName = setting.getMediafileSongsSortMode();
        Collections.sort(result.items, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareItems((RecyclerItem) a, (RecyclerItem) b);
            }

            public int compareItems(RecyclerItem a, RecyclerItem b) {
                DropboxAPI.Entry e1 = getEntry(a);
                DropboxAPI.Entry e2 = getEntry(b);
                // 0 sorts by modification date, anything else by file name
                if (sortByName == 0) {
                    // Assumes every item carries a Dropbox entry; getEntry returns null for other
                    // item kinds, which would throw here.
                    return Long.valueOf(parseModified(e1.modified)).compareTo(parseModified(e2.modified));
                }
                // Names compare in ascending order of their MiscUtils sort form; the date branch
                // above is also ascending, with unparsable dates taken as 0 and so sorted first.
                return MiscUtils.toSortString(e1.fileName()).compareTo(MiscUtils.toSortString(e2.fileName()));
            }
        });
        result.extras.addAll(result.items);
    }

    /**
     * A new parser is built on each load, so the handler caches start empty; tracks are added in
     * the order the parser returns them.
     */
    private void addPlaylistEntries(SearchResult result) {
        DropboxAPI.Entry parent =(DropboxAPI.Entry) ((FileViewItem) recyclerItem.getItem()).getData();
        try {
            PlaylistParser parser = createPlaylistParser(getContext(), api);
            List<MediaMetaInfo> medialist = parser.parse((FileViewItem) recyclerItem.getItem());
            for (int j = 0; j < medialist.size(); j++) {
                MediaMetaInfo info = medialist.get(j);
                result.items.add(new RecyclerItem(info));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same header rows as the folder view, followed by the items in parse order without sorting.
     */
    private void addHeaders(SearchResult result) {
        if (recyclerItem != null) {
            HeaderInfo header1 = new HeaderInfo(getContext().getString(R.string.menu_search));
            RecyclerItem headerItem1 = new RecyclerItem(header1);
            result.extras.add(headerItem1);

            IndexInfo index = new IndexInfo(recyclerItem.getTitle());
            RecyclerItem indexItem = new RecyclerItem(index);
            result.extras.add(indexItem);
        }
        result.extras.addAll(result.items);
    }

    /**
     * Recovers the Dropbox entry stored in each kind of row; MediaMetaInfo rows hold it as the tag
     * set by toMediaMetaInfo, and any other kind gives null.
     */
    private DropboxAPI.Entry getEntry(RecyclerItem item) {
        if (item.getItem() instanceof FolderItem) {
            return (DropboxAPI.Entry) ((FolderItem) item.getItem()).getData();
        } else if (item.getItem() instanceof FileViewItem) {
            return (DropboxAPI.Entry) ((FileViewItem) item.getItem()).getData();
        } else if (item.getItem() instanceof MediaMetaInfo) {
            return (DropboxAPI.Entry) ((MediaMetaInfo) item.getItem()).getTag();
        }
        return null;
    }

    /**
     * Dropbox gives dates as "Sat, 12 Jan 2008 10:00:00 +0000"; an unreadable one counts as 0.
     */
    private static long parseModified(String modified) {
        try {
            // Locale.US makes the English day and month names parse whatever the device locale is.
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(modified).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * A null filename is never a playlist.
     */
    private boolean isPlaylistFile(String filename) {
        if(extensions ==null || filename==null){
            return false;
        }
        return extensions.contains(FileUtil.getExtension(filename));
    }

}
