/*
 * Loads a Google Drive listing in the background for a list screen and returns it as a
 * SearchResult. There are two paths. The first lists the children of a folder, or the root plus
 * items shared with the user, keeps only folders, audio files and playlist files, and sorts them
 * by a setting. The second resolves the tracks of a selected playlist through a PlaylistParser,
 * whose handler fetches the playlist's sibling Drive files once and reuses them to find covers,
 * metadata and downloads. In both paths result.extras gets optional header and index rows followed
 * by result.items. Auth errors the user can fix are posted on EventBus as GoogleAuthCheck.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class GoogleDriveLoader extends AsyncTaskLoader {
    static final String TAG = GoogleDriveLoader.class.getSimpleName();

    /**
     * Source of the Drive client; when null, listFiles adds nothing.
     */
    private GoogleDriveService service;
    /**
     * Folder whose children are listed and which the playlist parser searches for siblings; null
     * means the root plus shared-with-me query.
     */
    private File folder;
    /**
     * Selected row: null or a FolderItem gives a directory listing, and anything else is cast to
     * FileViewItem and parsed as a playlist.
     */
    private RecyclerItem currentItem;
    private Setting setting;
    /**
     * Compared by exact string equality with FileUtil.getExtension's result, so the match is
     * case-sensitive.
     */
    private List<String> playlistExtensions = new ArrayList<>();

    public GoogleDriveLoader(Context context, GoogleDriveService service,
            File folder, RecyclerItem currentItem) {
        super(context);
        this.folder = folder;
        this.currentItem = currentItem;
        this.service = service;
        this.setting = new Setting(context);
        this.playlistExtensions.add("m3u");
        this.playlistExtensions.add("m3u8");
        this.playlistExtensions.add("index");
    }

    @Override
    public Object loadInBackground() {
        return loadSearchResult();
    }

    // 再生リストを評価する為のパーサーを生成
    public static PlaylistParser createPlaylistParser(final Context context,
            final GoogleDriveService service, final File sourceFile) {
        return new PlaylistParser(context, new PlaylistParser.PlaylistHandler() {
            // Filled on the first loadFiles call and then reused. Whatever was fetched before an
            // error is kept, and the fetch is not retried.
            private List<File> files;

            private List<File> loadFiles() {
                if (files == null) {
                    files = new ArrayList<>();
                    String query = null;
                    if (sourceFile == null) {
                        query = buildQuery(null);
                    }
                    else {
                        query = buildQuery(sourceFile.getId());
                    }
    
                    try {
                        Drive.Files.List request = service.getDriveService(context).files()
                                .list();
                        request.setQ(query);
                        // Each page adds its items; an empty or null next-page token from the last
                        // page ends the loop.
                        do {
                            FileList files1 = request.execute();
                            for (File child : files1.getItems()) {
                                files.add(child);
                            }
                            request.setPageToken(files1.getNextPageToken());
                        } while (request.getPageToken() != null
                                && request.getPageToken().length() > 0);
                    } catch (UserRecoverableAuthIOException e) {
                        LogUtil.errorWithException(TAG, "UserRecoverableAuthIOException", e);
                        // Lets the UI handle a recoverable auth error, such as a consent prompt.
                        // Other IO errors are only printed, and files keeps the pages read so far.
                        EventBus.getDefault().post(
                                new GoogleDriveFragment.GoogleAuthCheck(e));
                    } catch (GoogleAuthIOException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return files;
            }

            // 再生リストからファイルを解決するメソッド
            @Override
            public java.io.File getFile(FileViewItem fileViewItem) {
                // Downloads the Drive file into the media cache dir; the result is null if the
                // download fails or the file has no download URL.
                return downloadFile(context, service, (File)fileViewItem.getData());
            }

            // 再生リストから同列にあるカバー用のパスを解決するメソッド
            private String coverUrl;

            @Override
            public String getCoverPath(FileViewItem fileViewItem) {
                if (coverUrl == null) {
                    List<File> targets = loadFiles();
                    for (File file : targets) {
                        // Lowercased before the prefix test, so "Cover.JPG" becomes "cover.jpg"
                        // and matches "cover". It is then kept only if MediaFile classes it as an
                        // image.
                        String name = file.getTitle().toLowerCase();
                        if (name.startsWith("cover") || name.startsWith("art") || name.startsWith(
                                "disc") || name.startsWith("front")) {
                            MediaFile.MediaFileType item = MediaFile.getFileType(name);
                            if (item != null && MediaFile.isImageFileType(item.fileType)) {
                                // Uses the same googleDriveKey + "://" + URL form as
                                // toMediaMetaInfo keys, so both kinds of lookup share one URI
                                // scheme.
                                coverUrl = StreamCacheClient.googleDriveKey
                                        + "://" + new GenericUrl(file.getDownloadUrl()).build();
                                break;
                            }
                        }
                    }
                }
                return coverUrl;
            }

            // 再生リストから同列にあるメタ情報を解決するメソッド
            private MediaMetaInfo coverInfo;

            @Override
            public MediaMetaInfo findSiblingMediaInfo(FileViewItem fileViewItem) {
                // After the first match, the same info is returned whatever fileViewItem is passed
                // later.
                if (coverInfo == null) {
                    File targetFile = (File)fileViewItem.getData();
                    // A sibling matches if its title starts with the playlist's original filename
                    // and its own original filename has an audio type.
                    String targetPrefix = targetFile.getOriginalFilename();
                    List<File> targets = loadFiles();
                    for (File file : targets) {
                        if (file.getTitle().startsWith(targetPrefix)) {
                            MediaFile.MediaFileType item = MediaFile.getFileType(
                                    file.getOriginalFilename());
                            if (item != null && MediaFile.isAudioFileType(item.fileType)) {
                                coverInfo = toMediaMetaInfo(context, file);
                                break;
                            }
                        }
                    }
                }
                return coverInfo;
            }

            // 再生リストから再生する為のメタ情報を解決するメソッド
            @Override
            public MediaMetaInfo resolveMediaInfo(FileViewItem fileViewItem, String uri) {
                // Returns the first sibling whose title starts with the URI string given by the
                // parser and whose original filename is audio, or null. For example, entry
                // "01.mp3" matches a file titled "01.mp3".
                List<File> files = loadFiles();
                for (File file : files) {
                    if (file.getTitle().startsWith(uri)) {
                        MediaFile.MediaFileType item = MediaFile
                                .getFileType(file.getOriginalFilename());
                        if (item != null && MediaFile.isAudioFileType(item.fileType)) {
                            return toMediaMetaInfo(context, file);
                        }
                    }
                }
                return null;
            }
        });
    }

    // GoogleDriveファイルからMediaMetaInfoを作成する
    public static MediaMetaInfo toMediaMetaInfo(Context context, File file) {
        MediaMetaInfo item = null;

        // Built through GenericUrl the same way getCoverPath does, so the keys match the ones
        // stored in the cache index.
        String downloadUrl = new GenericUrl(file.getDownloadUrl()).build();
        String key = StreamCacheClient.googleDriveKey + "://" + downloadUrl;
        // キャッシュ情報を取得
        Cache cache = CacheIndexHelper.findCacheByUri(context,
                key);
        if (cache != null) {
            item = new MediaMetaInfo();
            item.copyFrom(cache);
            item.setPath2(downloadUrl);
            item.setFileName(file.getTitle());
            item.setTag(file);
        }
        else {
            item = new MediaMetaInfo();
            item.setUri(key);
            item.setPath2(downloadUrl);
            item.setFileName(file.getTitle());
            item.setTitle(file.getTitle());
            item.setAlbum(context.getString(R.string.unknown_album));
            item.setArtist(context.getString(R.string.unknown_artist));
            item.setMimeType(file.getMimeType());
            item.setTag(file);
        }
        return item;
    }

    // Drive上のファイルをローカルにダウンロードする
    public static java.io.File downloadFile(Context context, GoogleDriveService service,
            File file) {
        java.io.File ret = null;
        Drive driveService = service.getDriveService(context);
        if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
            InputStream is = null;
            try {
                java.io.File dir = Environments.getMediaCacheDir(context);
                java.io.File localFile = new java.io.File(dir, file.getOriginalFilename());
                // Rejects names whose resolved path leaves the cache dir, for example "../x.mp3".
                if (!isInsideDirectory(dir, localFile)) {
                    throw new IOException("Invalid file name: " + file.getOriginalFilename());
                }
                is = driveService.getRequestFactory().buildGetRequest(new GenericUrl(
                        file.getDownloadUrl())).execute().getContent();
                FileUtil.writeToFile(is, localFile);
                ret = localFile;
            } catch (IOException e) {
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
        }

        return ret;
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator makes the prefix test
     * exact: with base "/c/media/", the path "/c/media2/x" does not pass.
     */
    private static boolean isInsideDirectory(java.io.File dir, java.io.File target)
            throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(java.io.File.separator)) {
            base = base + java.io.File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }

    // GoogleDriveからロードする為のクエリを作成します
    public static String buildQuery(String folder) {
        StringBuilder sb = new StringBuilder();
        if (folder != null) {
            sb.append("'").append(folder).append("'")
                    .append(" in parents and trashed != true");
        } else {
            sb.append("sharedWithMe").append(" or ")
                    .append("'root' in parents and trashed != true");
        }

        return sb.toString();
    }

    public SearchResult loadSearchResult() {
        // A null or folder selection goes to the directory listing with sorting. Any other
        // selection is parsed as a playlist and keeps the parser's order.
        SearchResult result = new SearchResult();
        if (currentItem == null) {
            listFiles(result);
            addSortedItems(result);
        } else if (currentItem.getItem() instanceof FolderItem) {
            listFiles(result);
            addSortedItems(result);
        } else {
            loadPlaylistItems(result);
            addHeadersAndItems(result);
        }
        return result;
    }

    /**
     * Folders are recognised by a MIME type containing "folder", as in Drive's
     * "application/vnd.google-apps.folder". Other files are classed by filename: audio first, then
     * playlist extension. Files in neither class are dropped. Paging and error handling follow
     * loadFiles.
     */
    private void listFiles(SearchResult result) {
        if (service != null) {
            String query = null;
            if (folder == null) {
                query = buildQuery(null);
            }
            else {
                query = buildQuery(folder.getId());
            }

            try {
                Drive.Files.List request = service.getDriveService(getContext()).files()
                        .list();
                request.setQ(query);
                do {
                    FileList files = request.execute();
                    for (File file : files.getItems()) {
                        String mimeType = file.getMimeType();
                        LogUtil.debugApp(TAG, "mime:" + mimeType
                                + " kind:" + file.getKind()
                                + " name:" + file.getOriginalFilename());

                        if (mimeType.contains("folder")) {
                            FolderItem item = new FolderItem(file.getTitle(), file,
                                    R.drawable.cloud);
                            result.items.add(new RecyclerItem(item));
                        } else {
                            // ファイルフィルタなど
                            String filename = file.getOriginalFilename();
                            MediaFile.MediaFileType item = MediaFile.getFileType(filename);
                            if (item != null && MediaFile.isAudioFileType(item.fileType)) {
                                MediaMetaInfo info = GoogleDriveLoader.toMediaMetaInfo(
                                        getContext(), file);
                                result.items.add(new RecyclerItem(info));
                            }
                            else if (hasPlaylistExtension(filename)) {
                                FileViewItem fileViewItem = new FileViewItem(file.getTitle(), file, R.drawable.webcam);
                                result.items.add(new RecyclerItem(fileViewItem));
                            }
                        }
                    }
                    request.setPageToken(files.getNextPageToken());
                } while (request.getPageToken() != null
                        && request.getPageToken().length() > 0);
            } catch (UserRecoverableAuthIOException e) {
                LogUtil.errorWithException(TAG, "UserRecoverableAuthIOException", e);
                EventBus.getDefault().post(new GoogleDriveFragment.GoogleAuthCheck(e));
            } catch (GoogleAuthIOException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Header and index rows are added only when a row is selected. Items are then sorted: mode 0
     * sorts by ascending modified date, and any other mode by MiscUtils.toSortKey of the title.
     * Each item must yield a Drive File through getFile, which holds for every kind listFiles
     * creates.
     */
    private void addSortedItems(SearchResult result) {
        if (currentItem != null) {
            HeaderInfo item = new HeaderInfo(getContext().getString(R.string.title_selected_item));
            RecyclerItem recyclerItem = new RecyclerItem(item);
            result.extras.add(recyclerItem);

            IndexInfo indexInfo = new IndexInfo(currentItem.getTitle());
            RecyclerItem indexRecyclerItem = new RecyclerItem(indexInfo);
            result.extras.add(indexRecyclerItem);
        }

        final int sortOrder = setting.getMediafileSongsSortMode();
        Collections.sort(result.items, new Comparator<RecyclerItem>() {
            @Override
            public int compare(RecyclerItem lhs, RecyclerItem rhs) {
                File lhsFile = getFile(lhs);
                File rhsFile = getFile(rhs);
                if (sortOrder == 0) {
                    return Long.valueOf(lhsFile.getModifiedDate().getValue())
                            .compareTo(Long.valueOf(rhsFile.getModifiedDate().getValue()));
                } else {
                    return MiscUtils.toSortKey(lhsFile.getTitle())
                            .compareTo(
                                    MiscUtils.toSortKey(rhsFile.getTitle()));
                }
            }
        });
        // The sorted items follow the header rows in extras and also stay in result.items.
        result.extras.addAll(result.items);
    }

    private void loadPlaylistItems(SearchResult result) {
        try {
            // folder serves as the sibling source for resolving entries. A parse IOException is
            // printed and leaves the item list empty.
            PlaylistParser parser = createPlaylistParser(getContext(), service, folder);
            List<MediaMetaInfo> infos = parser
                    .parse((FileViewItem)currentItem.getItem());
            for (int i = 0; i < infos.size(); i++) {
                MediaMetaInfo info = infos.get(i);
                MediaFile.getFileType(info.getTitle());
                result.items.add(new RecyclerItem(info));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same header rows as addSortedItems, but items are not sorted, so the playlist order is kept.
     */
    private void addHeadersAndItems(SearchResult result) {
        if (currentItem != null) {
            HeaderInfo item = new HeaderInfo(getContext().getString(R.string.title_selected_item));
            RecyclerItem recyclerItem = new RecyclerItem(item);
            result.extras.add(recyclerItem);

            IndexInfo indexInfo = new IndexInfo(currentItem.getTitle());
            RecyclerItem indexRecyclerItem = new RecyclerItem(indexInfo);
            result.extras.add(indexRecyclerItem);
        }
        result.extras.addAll(result.items);
    }

    /**
     * Gets the Drive File from a FolderItem or FileViewItem's data, or from a MediaMetaInfo's tag;
     * any other kind gives null.
     */
    private File getFile(RecyclerItem item) {
        File result = null;
        if (item.getItem() instanceof FolderItem) {
            result = (File)((FolderItem)item.getItem()).getData();
        }
        else if (item.getItem() instanceof FileViewItem) {
            result = (File)((FileViewItem)item.getItem()).getData();
        }
        else if (item.getItem() instanceof MediaMetaInfo) {
            result = (File)((MediaMetaInfo)item.getItem()).getTag();
        }
        return result;
    }

    private boolean hasPlaylistExtension(String filename) {
        // Null-guarded, so a null filename is simply not a playlist.
        if (playlistExtensions != null && filename != null) {
            return playlistExtensions.contains(FileUtil.getExtension(filename));
        }
        return false;
    }
}
