/*
 * Turns rows chosen in a list into tracks on a background thread, then queues downloads for those
 * whose local file is missing. onPreExecute shows a cancelable spinner, and cancelling it only
 * sets the cancelled flag, which the collection loops check between rows. collectTracks sends each
 * row, by item type, to a helper that reads the cache index, a playlist, a parsed playlist file or
 * the ItemSelector's child rows. Every helper appends through addTrack, which also indexes local
 * files that are not yet cached. onPostExecute hands the result to downloadTracks, which closes
 * the dialog and starts the downloader.
 */
package jp.co.melvovo.android.localplayer.media;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.cachelist.CachelistLoader;
import jp.co.melvovo.android.localplayer.fragment.cachelist.CachelistLoader.SearchHint;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheObject;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.util.Environments;

public class MediaSelectActionTask extends AsyncTask<RecyclerItem, List<ITrack>, List<ITrack>> {
    /**
     * Shown from onPreExecute until downloadTracks or onCancelled clears it.
     */
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Limit for folder recursion in addChildTracks; with 3, children are listed at depths 0
     * through 3, which is four levels below the selected row.
     */
    private int maxDepth = 3;

    @Override
    protected List<ITrack> doInBackground(RecyclerItem... params) {
        return collectTracks(params);
    }

    /**
     * Runs only if the AsyncTask itself was not cancelled; otherwise onCancelled runs instead.
     */
    @Override
    protected void onPostExecute(List<ITrack> tracks) {
        downloadTracks(tracks);
    }

    private ItemSelector itemSelector;
    private PlaylistParser playlistParser;
    private Setting setting;
    /**
     * Set on the UI thread by the dialog's cancel listener and read by the background loops. It
     * stops further rows from being visited, but whatever was already collected is still returned
     * and passed on for download.
     */
    boolean cancelled = false;
    /**
     * Holds the message of the exception that aborted collectTracks, if there was one.
     */
    private String errorMessage = null;

    public MediaSelectActionTask(Context context, ItemSelector itemSelector, PlaylistParser playlistParser) {
        this.context = context;
        PreferenceManager
                .getDefaultSharedPreferences(context);
        this.itemSelector = itemSelector;
        this.playlistParser = playlistParser;
        setting = new Setting(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_send_items));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelling the dialog only sets the flag; the AsyncTask keeps running to onPostExecute.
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
     * Walks the selected rows in order and branches on the type of each row's item. AlbumInfo,
     * ArtistInfo, ITrack, PlaylistViewItem, FileViewItem, FolderItem and AmpacheObject rows
     * contribute tracks; rows of any other type are skipped. Tracks keep the selection order, and
     * duplicates stay in the list. An exception from any helper, such as a failed query, is
     * caught, its message is kept in errorMessage, and null is returned instead of the partial
     * list.
     */
    protected List<ITrack> collectTracks(RecyclerItem... params) {
        ArrayList<ITrack> playlist = new ArrayList<ITrack>();
        String title = null;
        StringBuilder nameb = new StringBuilder();
        try {
            for (RecyclerItem row : params) {
                // A cancel from the dialog ends the walk, and the rows already collected are still
                // returned.
                if (cancelled) {
                    break;
                }
                if (row.getItem() instanceof AlbumInfo) {
                    title = title == null ? row.getTitle() : title;
                    appendItemName(nameb, row.getTitle());
                    addAlbumTracks(playlist, (AlbumInfo) row.getItem());
                } else if (row.getItem() instanceof ArtistInfo) {
                    title = title == null ? row.getTitle() : title;
                    appendItemName(nameb, row.getTitle());
                    addArtistTracks(playlist, (ArtistInfo) row.getItem());
                } else if (row.getItem() instanceof ITrack) {
                    appendItemName(nameb, row.getTitle());
                    addTrack(playlist, row);
                } else if (row.getItem() instanceof PlaylistViewItem) {
                    title = title == null ? row.getTitle() : title;
                    appendItemName(nameb, row.getTitle());
                    addPlaylistTracks(playlist, (PlaylistViewItem) row.getItem());
                } else if (row.getItem() instanceof FileViewItem) {
                    title = title == null ? row.getTitle() : title;
                    appendItemName(nameb, row.getTitle());
                    addFileTracks(playlist, (FileViewItem) row.getItem());
                } else if (row.getItem() instanceof FolderItem) {
                    title = title == null ? row.getTitle() : title;
                    appendItemName(nameb, row.getTitle());
                    // Folder and Ampache rows are expanded through the ItemSelector, starting at
                    // depth 0.
                    addChildTracks(playlist, row, 0);
                } else if (row.getItem() instanceof AmpacheObject) {
                    title = title == null ? row.getTitle() : title;
                    appendItemName(nameb, row.getTitle());
                    addChildTracks(playlist, row, 0);
                }
            }
            return playlist;
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
        }
        return null;
    }

    /**
     * Joins names with commas until the buffer reaches 64 characters. The check comes before
     * appending, so the last name may run past that length. With 60 characters present, adding a
     * 10-character name gives 71, and every later call returns at once.
     */
    private void appendItemName(StringBuilder nameb, String name) {
        int len = nameb.length();
        if (nameb.length() >= 64) {
            return;
        }
        if (len > 0) {
            nameb.append(",");
        }
        nameb.append(name);
    }

    /**
     * Runs on the UI thread, and a null list (failed collection) or an empty one only closes the
     * dialog. A track is queued by its title when its local source file resolves but does not
     * exist yet. Tracks whose file already exists, or whose source resolves to no file, are
     * skipped. The downloader is started, and a toast shows the count, only when at least one
     * queue call succeeded.
     */
    protected void downloadTracks(List<ITrack> tracks) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (tracks != null && tracks.size() > 0) {
            MediaDownloader mediaDownloader = ((MyApplication) context.getApplicationContext()).getStreamMediaServer().getMediaDownloader();
            int cnt = 0;
            for (ITrack track : tracks) {
                File datasource = Environments.getFileForSource(context, track.getPath());
                if (datasource != null && !datasource.exists()) {
                    String name = track.getTitle2();
                    if (mediaDownloader.download(context, track.getPath(), name)) {
                        cnt++;
                    }
                }
            }
            if (cnt > 0) {
                mediaDownloader.start();
                Toast.makeText(context, context.getResources().getQuantityString(R.plurals.msg_queue_songs, cnt, cnt), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        progressDialog = null;
        context = null;
    }

    /**
     * Queries the cache index with the selection and order that CachelistLoader builds for the
     * album. Each row becomes a Cache entry appended through addTrack in query order. A null
     * cursor or an empty result adds nothing, and the cursor is closed even if a step throws.
     */
    private void addAlbumTracks(ArrayList<ITrack> playlist, AlbumInfo item) {
        Cursor cursor = null;
        try {
            SearchHint hint = CachelistLoader.hintForAlbum(context, setting, item);
            cursor = context.getContentResolver()
                    .query(PlayOrderContentProvider.cacheIndexUri, null,
                            hint.whereClause, hint.whereArgs.toArray(new String[0]),
                            hint.sortOrder);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Cache info = new Cache();
                    info.loadFromCursor(cursor);
                    RecyclerItem newitem = new RecyclerItem(info);
                    addTrack(playlist, newitem);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works like addAlbumTracks, but uses the artist's search hint.
     */
    private void addArtistTracks(ArrayList<ITrack> playlist, ArtistInfo item) {
        Cursor cursor = null;
        try {
            SearchHint hint = CachelistLoader.hintForArtist(context, setting, item);
            cursor = context.getContentResolver()
                    .query(PlayOrderContentProvider.cacheIndexUri, null,
                            hint.whereClause, hint.whereArgs.toArray(new String[0]),
                            hint.sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Cache info = new Cache();
                    info.loadFromCursor(cursor);
                    RecyclerItem newitem = new RecyclerItem(info);
                    addTrack(playlist, newitem);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void addPlaylistTracks(ArrayList<ITrack> playlist, PlaylistViewItem pitem) {
        Cursor cursor = null;
        try {
            Uri uri;
            String whereClause;
            String sortOrder;
            String[] selectionArgs;
            // Selected playlists are read from the MediaStore members table and ordered by play order.
            // Others come from the app's playlist provider and are ordered by f_index.
            if (pitem.isSelected()) {
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", pitem.getId());
                sortOrder = android.provider.MediaStore.Audio.Playlists.Members.PLAY_ORDER;
                selectionArgs = null;
                whereClause = null;
            } else {
                uri = PlaylistContentProvider.playlistItemUri;
                whereClause = "f_playlist_id = ?";
                selectionArgs = new String[]{String.valueOf(pitem.getId())};
                sortOrder = "f_index";
            }
            cursor = context.getContentResolver()
                    .query(uri, null, whereClause, selectionArgs, sortOrder
                    );
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (pitem.isSelected()) {
                        String title = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.TITLE));
                        String path = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
                        MediaMetaInfo file = new MediaMetaInfo();
                        // For a selected playlist, each track is built from the MediaStore member
                        // columns, with setId2 taking the audio id and setPath2 the file path.
                        file.setId2(cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                        file.setTitle(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.TITLE)));
                        file.setAlbum(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ALBUM)));
                        file.setArtist(cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.ARTIST)));
                        file.setPath2(path);
                        file.setId(cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DURATION)));
                        RecyclerItem item = new RecyclerItem(file);
                        addTrack(playlist, item);
                    } else {
                        String title = cursor.getString(cursor.getColumnIndex("f_title"));
                        // Rows of any other playlist are read whole by the MediaMetaInfo cursor
                        // constructor.
                        MediaMetaInfo file = new MediaMetaInfo(cursor);
                        RecyclerItem item = new RecyclerItem(file);
                        addTrack(playlist, item);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Turns a playlist file into tracks through playlistParser and adds nothing when no parser was
     * given. Parse errors are logged and swallowed, so one bad file does not abort the rest of the
     * selection.
     */
    private void addFileTracks(ArrayList<ITrack> playlist, FileViewItem pitem) {
        try {
            if (playlistParser != null) {
                List<MediaMetaInfo> items = playlistParser.parse(pitem);
                for (MediaMetaInfo minfo : items) {
                    addTrack(playlist, new RecyclerItem(minfo));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the children of root through itemSelector and handles each one as collectTracks does,
     * except that only nested FolderItem rows recurse. Children of other types, AmpacheObject
     * included, are ignored. The cancel flag is checked between children.
     */
    private void addChildTracks(ArrayList<ITrack> tracks, RecyclerItem root,
                                int depth) {
        List<RecyclerItem> items = itemSelector.selectItems(root);
        for (RecyclerItem row : items) {
            if (cancelled) {
                break;
            }
            if (row.getItem() instanceof AlbumInfo) {
                addAlbumTracks(tracks, (AlbumInfo) row.getItem());
            } else if (row.getItem() instanceof ArtistInfo) {
                addArtistTracks(tracks, (ArtistInfo) row.getItem());
            } else if (row.getItem() instanceof ITrack) {
                addTrack(tracks, row);
            } else if (row.getItem() instanceof PlaylistViewItem) {
                addPlaylistTracks(tracks, (PlaylistViewItem) row.getItem());
            } else if (row.getItem() instanceof FileViewItem) {
                addFileTracks(tracks, (FileViewItem) row.getItem());
            } else if (row.getItem() instanceof FolderItem) {
                // Subfolders are descended up to maxDepth unless the setting lifts the limit
                if (setting.isExpandFolder() || depth < maxDepth) {
                    addChildTracks(tracks, row, depth + 1);
                }
            }
        }
    }

    /**
     * Adds the row's track to the list whenever it is non-null, whether or not a local file
     * exists. The item must hold an ITrack, or the cast throws, which collectTracks turns into a
     * null result. When the track's source maps to an existing local file, the method first makes
     * sure a cache-index entry exists. If none is found, it scans the file and writes the
     * resulting provider operations, then records the track's album and artist if they are
     * missing.
     */
    private void addTrack(ArrayList<ITrack> tracks, RecyclerItem item) {
        final ITrack track = (ITrack) item.getItem();
        if (track != null) {
            File datasource = Environments.getFileForSource(context, track.getPath());
            if (datasource != null && datasource.exists()) {
                Cache cache = CacheIndexHelper.findCacheByUri(context, track.getPath());
                if (cache == null) {
                    // Hides the field of the same name. This creates a fresh Setting for the tag
                    // encoding.
                    final Setting setting = new Setting(context);
                    String sortgroup = setting.getDefaultEncodingValue();
                    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    String datasourcePath = track.getPath();
                    String albumArtPath = track.getAlbumArtPath();
                    cache = CacheIndexHelper.scanFileForCache(datasourcePath, datasource, sortgroup, albumArtPath, ops);
                    // The scan only fills ops, so nothing is written unless operations were added.
                    // Batch failures are logged, and the scanned cache is still used for the album
                    // and artist step.
                    if (ops.size() > 0) {
                        try {
                            context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.playorder", ops);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Skipped when the file is neither indexed nor scannable into a cache entry.
                if (cache != null) {
                    CacheIndexHelper.insertAlbumAndArtistIfMissing(context, track);
                }
            }
            tracks.add(track);
        }
    }

}
