/*
 * Writes the selected items into a playlist index file on a background thread while a cancellable
 * spinner dialog is shown. Each item is routed by its payload type: albums and artists query the
 * cache index, playlists read their member rows, files go through the playlist parser, and folders
 * or Ampache objects are expanded through the item selector, recursing into subfolders. Tracks
 * reach the file only through addTrack, which writes one entry and returns the running count.
 * After the background work returns, the count kept in savedCount, or else any error message, is
 * shown as a toast.
 */
package jp.co.melvovo.android.localplayer.media;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.cachelist.CachelistLoader;
import jp.co.melvovo.android.localplayer.fragment.cachelist.CachelistLoader.SearchHint;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheObject;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.playlist.index.IndexParser;
import jp.co.melvovo.android.localplayer.media.playlist.index.IndexParser.IndexItem;
import jp.co.melvovo.android.localplayer.media.playlist.index.IndexWriter;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class RegisterPlaylistTask extends
        AsyncTask<RecyclerItem, Void, String> {
    /**
     * Number of subfolder levels addChildren follows below a selected folder when the
     * expand-folder setting is off.
     */
    private int maxDepth = 3;
    private Context context;
    private File playlistFile;
    private RegisterType registerType;
    private ItemSelector itemSelector;
    private PlaylistParser playlistParser;
    private Setting setting;
    private ProgressDialog progressDialog;
    /**
     * Set on the UI thread when the dialog is cancelled and polled between items by the background
     * loops; it stops the writing but does not cancel the AsyncTask, so onPostExecute still runs.
     */
    boolean cancelled = false;
    /**
     * Entries written by the latest writePlaylist run; filled in the background and read
     * afterwards by showResult to choose the toast.
     */
    private int savedCount = 0;

    @Override
    protected String doInBackground(RecyclerItem... params) {
        // Returns null on success or on a cancel, or the exception message on failure.
        return writePlaylist(params);
    }

    @Override
    protected void onPostExecute(String msg) {
        showResult(msg);
    }

    /**
     * The parser may be null, in which case addFile adds nothing for file items; the context is
     * held until showResult or onCancelled clears it.
     */
    public RegisterPlaylistTask(final Context context, ItemSelector selector,
            PlaylistParser parser, File playlistFile, RegisterType registerType) {
        this.context = context;
        this.playlistFile = playlistFile;
        this.registerType = registerType;
        this.itemSelector = selector;
        this.playlistParser = parser;
        this.setting = new Setting(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Built and shown on the UI thread before the background work starts; cancelling it by
        // back press only raises the cancelled flag.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.info_addplaylist));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });
        progressDialog.show();
    }

    /**
     * Opens the output according to registerType, writes each item, and closes the stream in
     * finally. Any exception stops the run and its message becomes the result, yet entries already
     * written stay in the file and are still counted in savedCount.
     */
    protected String writePlaylist(RecyclerItem... params) {
        IndexWriter indexWriter = new IndexWriter();
        FileOutputStream out = null;
        try {
            // Replace truncates the file (append false) and starts it with a fresh header.
            if (registerType == RegisterType.Replace) {
                indexWriter.writeHeader(out = new FileOutputStream(playlistFile,
                        false));
            } else if (registerType == RegisterType.Add) {
                // Append to an existing playlist, otherwise start a new one
                IndexParser indexParser = new IndexParser();
                List<IndexItem> indexItems = null;
                // A missing file leaves indexItems null, which falls through to writing a new
                // file.
                if (playlistFile.exists()) {
                    indexItems = indexParser.parse(playlistFile);
                }
                // An existing non-empty index is opened for append and its entry count is handed
                // to the writer, so a file with 5 entries continues after them with no second
                // header; otherwise the file is rewritten from a header.
                if (indexItems != null && indexItems.size() > 0) {
                    indexWriter.setOutputWithTrackNo(out = new FileOutputStream(
                            playlistFile, true), indexItems.size());
                } else {
                    indexWriter.writeHeader(out = new FileOutputStream(playlistFile,
                            false));
                }
            }

            // Reset so the count covers only this run; the loop then threads it through each add
            // method.
            this.savedCount = 0;
            for (RecyclerItem item : params) {
                // Checked before each top-level item; returning null here lets showResult report
                // whatever count was reached.
                if (cancelled) {
                    return null;
                }
                if (item.getItem() instanceof AlbumInfo) {
                    savedCount = addAlbum(indexWriter, savedCount,
                            (AlbumInfo) item.getItem());
                } else if (item.getItem() instanceof ArtistInfo) {
                    savedCount = addArtist(indexWriter, savedCount,
                            (ArtistInfo) item.getItem());
                } else if (item.getItem() instanceof ITrack) {
                    savedCount = addTrack(indexWriter, savedCount, item);
                } else if (item.getItem() instanceof PlaylistViewItem) {
                    savedCount = addPlaylist(indexWriter, savedCount,
                            (PlaylistViewItem) item.getItem());
                } else if (item.getItem() instanceof FileViewItem) {
                    savedCount = addFile(indexWriter, savedCount,
                            (FileViewItem) item.getItem());
                } else if (item.getItem() instanceof FolderItem) {
                    // Folders, and Ampache objects below, are expanded through the item selector
                    // starting at depth 0, so maxDepth counts levels below the selected item.
                    savedCount = addChildren(indexWriter, savedCount, item, 0);
                } else if (item.getItem() instanceof AmpacheObject) {
                    savedCount = addChildren(indexWriter, savedCount, item, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Dismisses the dialog, then shows a plural count toast picked by registerType; for example 12
     * entries in Add mode gives the added-results message with 12. The error message is shown only
     * when nothing was written and it is non-empty, so a failure after some entries is reported as
     * a count.
     */
    protected void showResult(String msg) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (savedCount > 0) {
            if (registerType == RegisterType.Replace) {
                Toast.makeText(
                        context,
                        context.getResources().getQuantityString(
                                R.plurals.info_addplaylist_replaced_results,
                                savedCount, savedCount), Toast.LENGTH_SHORT)
                        .show();
            } else if (registerType == RegisterType.Add) {
                Toast.makeText(
                        context,
                        context.getResources().getQuantityString(
                                R.plurals.info_addplaylist_added_results,
                                savedCount, savedCount), Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            if (!MiscUtils.isEmpty(msg)) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }
        // Releases the context after its last use in this task.
        this.context = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        progressDialog = null;
        this.context = null;
    }

    /**
     * Builds the album query from CachelistLoader's hint and writes every matching cache-index row
     * as a track in the hint's sort order; a null or empty cursor adds nothing.
     */
    private int addAlbum(IndexWriter indexWriter, int savedCount,
            AlbumInfo ainfo) {
        Cursor cursor = null;
        try {
            SearchHint searchHint = CachelistLoader.hintForAlbum(context,
                    setting, ainfo);
            // The hint keeps its arguments as a list, converted here to the array form
            // ContentResolver.query takes.
            cursor = context.getContentResolver().query(
                    PlayOrderContentProvider.cacheIndexUri, null,
                    searchHint.whereClause,
                    searchHint.whereArgs.toArray(new String[0]),
                    searchHint.sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each row becomes a Cache wrapped in a RecyclerItem, because addTrack takes a
                    // RecyclerItem and casts its payload to ITrack.
                    Cache cache = new Cache().loadFromCursor(cursor);
                    savedCount = addTrack(indexWriter, savedCount,
                            new RecyclerItem(cache));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even when a write throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return savedCount;
    }

    /**
     * Works like addAlbum but with the artist hint, so every cached row matching the artist is
     * written.
     */
    private int addArtist(IndexWriter indexWriter, int savedCount,
            ArtistInfo ainfo) {
        Cursor cursor = null;
        try {
            SearchHint searchHint = CachelistLoader.hintForArtist(context,
                    setting, ainfo);
            cursor = context.getContentResolver().query(
                    PlayOrderContentProvider.cacheIndexUri, null,
                    searchHint.whereClause,
                    searchHint.whereArgs.toArray(new String[0]),
                    searchHint.sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Cache cache = new Cache().loadFromCursor(cursor);
                    savedCount = addTrack(indexWriter, savedCount,
                            new RecyclerItem(cache));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return savedCount;
    }

    /**
     * Reads the playlist's member rows and writes each one as a track, closing the cursor whatever
     * happens.
     */
    private int addPlaylist(IndexWriter indexWriter, int savedCount,
            PlaylistViewItem playlistViewItem) {
        Cursor cursor = null;
        try {
            String whereClause = null;
            String sortOrder = null;
            Uri uri = null;
            String[] whereArgs = null;
            // Selected playlists read their members from the external MediaStore volume, ordered
            // by play order. Other playlists read the app's own rows, ordered by f_index.
            if (playlistViewItem.isSelected()) {
                uri = MediaStore.Audio.Playlists.Members.getContentUri(
                        "external", playlistViewItem.getId());
                sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            } else {
                uri = PlaylistContentProvider.playlistItemUri;
                whereClause = "f_playlist_id = ?";
                whereArgs = new String[] { String
                        .valueOf(playlistViewItem.getId()) };
                sortOrder = "f_index";
            }
            cursor = context.getContentResolver().query(uri, null, whereClause,
                    whereArgs, sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // MediaStore rows are mapped column by column into a MediaMetaInfo, with the
                    // audio id passed to setId2 and the file path to setPath2.
                    if (playlistViewItem.isSelected()) {
                        String title = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String path = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.DATA));
                        MediaMetaInfo info = new MediaMetaInfo();
                        info.setId2(cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                        info.setTitle(cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.TITLE)));
                        info.setAlbum(cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                        info.setArtist(cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        info.setPath2(path);
                        info.setId(cursor
                                .getLong(cursor
                                        .getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        savedCount = addTrack(indexWriter, savedCount,
                                new RecyclerItem(info));
                    } else {
                        String title = cursor.getString(cursor
                                .getColumnIndex("f_title"));
                        // The app's own rows are turned into a MediaMetaInfo straight from the
                        // cursor.
                        MediaMetaInfo info = new MediaMetaInfo(cursor);
                        savedCount = addTrack(indexWriter, savedCount,
                                new RecyclerItem(info));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return savedCount;
    }

    /**
     * Parses a playlist-type file into its entries and writes each one. A parse or write failure
     * is logged and swallowed, so entries written before it stay counted; if the fourth write
     * throws, the count returned is 3 higher.
     */
    private int addFile(IndexWriter indexWriter, int savedCount,
            FileViewItem item) {
        if (this.playlistParser != null) {
            try {
                List<MediaMetaInfo> children = this.playlistParser.parse(item);
                for (MediaMetaInfo info : children) {
                    savedCount = addTrack(indexWriter, savedCount,
                            new RecyclerItem(info));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return savedCount;
    }

    /**
     * Writes each child the selector returns for item, routing by type as writePlaylist does; a
     * cancel stops it between children.
     */
    private int addChildren(IndexWriter indexWriter, int savedCount,
            RecyclerItem item, int depth) {
        for (RecyclerItem child : itemSelector.selectItems(item)) {
            if (cancelled) {
                break;
            }
            if (child.getItem() instanceof AlbumInfo) {
                savedCount = addAlbum(indexWriter, savedCount,
                        (AlbumInfo) child.getItem());
            } else if (child.getItem() instanceof ArtistInfo) {
                savedCount = addArtist(indexWriter, savedCount,
                        (ArtistInfo) child.getItem());
            } else if (child.getItem() instanceof ITrack) {
                savedCount = addTrack(indexWriter, savedCount, child);
            } else if (child.getItem() instanceof PlaylistViewItem) {
                savedCount = addPlaylist(indexWriter, savedCount,
                        (PlaylistViewItem) child.getItem());
            } else if (child.getItem() instanceof FileViewItem) {
                savedCount = addFile(indexWriter, savedCount,
                        (FileViewItem) child.getItem());
            } else if (child.getItem() instanceof FolderItem) {
                // Subfolders are followed up to maxDepth unless the setting lifts the limit
                if (setting.isExpandFolder() || depth < maxDepth) {
                    savedCount = addChildren(indexWriter, savedCount, child,
                            depth + 1);
                }
            }
        }
        return savedCount;
    }

    /**
     * Writes one entry through the shared writer and returns the count plus one; the payload must
     * be an ITrack, or the cast throws ClassCastException and aborts the caller.
     */
    private int addTrack(IndexWriter indexWriter, int savedCount,
            RecyclerItem item) {
        ITrack track = (ITrack) item.getItem();
        indexWriter.writeTrack(context, track);
        return savedCount + 1;
    }
}
