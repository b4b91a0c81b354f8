/*
 * Queues the selected library items (albums, artists, tracks, playlists, files, folders and remote
 * objects) into the play-order table in the background, then tells the player service which entry
 * to play. doInBackground first prepares by mode: Replace empties the queue and stops playback,
 * Add continues after the highest f_index, and Insert goes after the current entry and renumbers
 * the later rows. Each add* method takes the last f_index used, appends operations to one shared
 * list and returns the new last index; addTrack is the only place queue rows are created. All
 * operations go out in one applyBatch, followed by EventBus events and a "reorder" service intent.
 * The fields cancelled, count and cacheUris pass state between the dialog, the background work and
 * the result toast.
 */
package jp.co.melvovo.android.localplayer.media;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.PlaylistHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.cachelist.CachelistLoader;
import jp.co.melvovo.android.localplayer.fragment.cachelist.UpdateCacheEvent;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheObject;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdatePlayOrderEvent;
import jp.co.melvovo.android.localplayer.net.MediaDownloader;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import jp.co.melvovo.android.localplayer.R;

/**
 * Runs once per instance; the constructor chosen sets the mode: a silent single insert, or an
 * interactive run with a dialog, a toast and a saved playlist.
 */
public class RegisterPlayOrderTask extends
                                   AsyncTask<RecyclerItem, Void, String> {
    /**
     * Cleared in showResult and onCancelled, so an instance cannot do more work after it finishes.
     */
    private Context context;
    private ProgressDialog progressDialog;
    private RegisterType type;
    /**
     * Holds the result of the last run: rows counted from the index reached in interactive mode,
     * or always 1 in silent mode; showResult reads it through getCount.
     */
    private int count;
    /**
     * Only the first constructor sets this, which hides the dialog and count toast, skips playlist
     * saving and makes playback jump to the queued item.
     */
    private boolean silent = false;
    private ItemSelector selector;
    /**
     * Limits addFolder recursion: the top call is depth 0 and subfolders are entered while depth <
     * 3, so four folder levels are walked unless the expand-folder setting is on.
     */
    private int maxDepth = 3;
    private PlaylistParser parser;
    /**
     * Stays null with the silent constructor, so auto download never happens there.
     */
    private MediaDownloader downloader;
    private Setting setting;
    /**
     * Set by the dialog's cancel listener and checked before each top-level item and each folder
     * child; operations built before the cancel are still applied.
     */
    boolean cancelled = false;
    private boolean savePlaylist = true;
    /**
     * Paths of cache entries that were created or got new album or artist rows during this run;
     * posted in one UpdateCacheEvent after the batch.
     */
    private Set<String> cacheUris = new HashSet<>();

    /**
     * Returns null on success or the exception message, which showResult shows when nothing was
     * counted.
     */
    @Override
    protected String doInBackground(RecyclerItem... items) {
        // index is always the last f_index used so far; startIndex is kept only to compute count
        // afterwards.
        int index = 0;
        int startIndex = 0;
        // -1 means no explicit play index; the reorder intent then carries no index, except in
        // Replace mode.
        int playindex = -1;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        Track track = null;
        StringBuilder title = new StringBuilder();
        String playListTitle = null;

        // Replace deletes every queue row and stops the service first, so rebuilt rows start again
        // at f_index 1.
        if (type == RegisterType.Replace) {
            context.getContentResolver().delete(
                PlayOrderContentProvider.playOrderUri, null, null);
            Intent intent = new Intent(context,
                                       MediaPlayerService.class);
            intent.setAction("stop");
            context.startService(intent);
            startIndex = 0;
            track = null;
            playindex = -1;
        } else if (type == RegisterType.Add) {
            // Add continues after the highest existing f_index; for example, with 12 rows the
            // first new row gets 13.
            startIndex = PlayOrderHelper
                    .findMaxIndex(context, null, null, null);
            track = null;
            playindex = -1;
        } else if (type == RegisterType.Insert) {
            // Insert places new rows directly after the current entry, whose track number is its
            // queue position.
            track = PlayOrderHelper.getCurrentTrack(context);
            playindex = -1;
            if (track != null) {
                startIndex = track.getTrackNumber();// 再生中の曲の場合（キュー内の位置）
            } else {
                // In silent mode with nothing playing, rows are numbered from 1 and playback is
                // pointed at index 1.
                if (silent) {
                    startIndex = 0;
                    track = null;
                    playindex = 1;
                }
            }
        }

        count = 0;
        index = startIndex;
        try {
            // Only the Insert mode with a current track takes this branch; it must also renumber
            // the rows behind the insertion point.
            if (track != null) {
                Track target = null;
                // In silent mode, if the first item's path is already queued, playback jumps to
                // that row and no duplicate is inserted.
                if (silent) {
                    ITrack to = (ITrack) items[0].getItem();
                    target = PlayOrderHelper.findTrackByUri(context,
                                                            to.getPath());
                }
                // The existing entry is reused, so ops stays empty and only the reorder intent
                // with its position is sent.
                if (target != null) {
                    playindex = target.getTrackNumber();
                } else {
                    Cursor c = null;
                    try {
                        // This query runs before any new row exists, so the cursor holds only the
                        // old rows after the current entry, ordered by f_index.
                        c = context.getContentResolver().query(
                            PlayOrderContentProvider.playOrderUri, new String[]{"_id"},
                            "f_index> ?",
                            new String[]{Integer.toString(track
                                                              .getTrackNumber())}, "f_index");
                        // Same dispatch as the non-insert branch below, so a change to one loop
                        // must also be made in the other.
                        for (RecyclerItem info : items) {
                            if (cancelled) {
                                break;
                            }
                            // サブアイテムを列挙
                            if (info.getItem() instanceof AlbumInfo) {
                                // The playlist name is taken from the first non-track item; plain
                                // tracks only add to the description.
                                playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                                appendName(title, info.getTitle());
                                AlbumInfo ai = (AlbumInfo) info.getItem();
                                index = addAlbum(ops, index, ai);
                            } else if (info.getItem() instanceof ArtistInfo) {
                                playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                                appendName(title, info.getTitle());
                                ArtistInfo ai = (ArtistInfo) info.getItem();
                                index = addArtist(ops, index, ai);
                            } else if (info.getItem() instanceof ITrack) {
                                appendName(title, info.getTitle());
                                index = addTrack(ops, index, info);
                            } else if (info.getItem() instanceof PlaylistViewItem) {
                                playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                                appendName(title, info.getTitle());
                                PlaylistViewItem pi = (PlaylistViewItem) info.getItem();
                                index = addPlaylist(ops, index, pi);
                            } else if (info.getItem() instanceof FileViewItem) {
                                playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                                appendName(title, info.getTitle());
                                FileViewItem pi = (FileViewItem) info.getItem();
                                index = addFile(ops, index, pi);
                            } else if (info.getItem() instanceof FolderItem) {
                                playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                                appendName(title, info.getTitle());
                                index = addFolder(ops, index, info, 0);
                            } else if (info.getItem() instanceof AmpacheObject) {
                                playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                                appendName(title, info.getTitle());
                                index = addFolder(ops, index, info, 0);
                            }
                        }
                        // In silent mode the play index is the last inserted row; one track
                        // inserted after entry 3 gives index 4.
                        if (silent) {
                            playindex = index;
                        }
                        // 挿入位置より後ろの曲を後ろへずらす
                        if (c != null && c.moveToNext()) {
                            do {
                                index++;
                                long id = c.getLong(0);
                                ops.add(ContentProviderOperation
                                                .newUpdate(
                                                    ContentUris
                                                            .withAppendedId(
                                                                PlayOrderContentProvider.playOrderUri,
                                                                id))
                                                .withValue("f_index",
                                                           index)
                                                .build());
                            } while (c.moveToNext());
                        }

                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            } else {
                // Replace, Add and Insert with no current track all append from index without
                // renumbering anything.
                for (RecyclerItem info : items) {
                    if (cancelled) {
                        break;
                    }
                    // サブアイテムを列挙
                    if (info.getItem() instanceof AlbumInfo) {
                        playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                        appendName(title, info.getTitle());
                        AlbumInfo ai = (AlbumInfo) info.getItem();
                        index = addAlbum(ops, index, ai);
                    } else if (info.getItem() instanceof ArtistInfo) {
                        playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                        appendName(title, info.getTitle());
                        ArtistInfo ai = (ArtistInfo) info.getItem();
                        index = addArtist(ops, index, ai);
                    } else if (info.getItem() instanceof ITrack) {
                        appendName(title, info.getTitle());
                        index = addTrack(ops, index, info);
                    } else if (info.getItem() instanceof PlaylistViewItem) {
                        playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                        appendName(title, info.getTitle());
                        PlaylistViewItem pi = (PlaylistViewItem) info.getItem();
                        index = addPlaylist(ops, index, pi);
                    } else if (info.getItem() instanceof FileViewItem) {
                        playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                        appendName(title, info.getTitle());
                        FileViewItem pi = (FileViewItem) info.getItem();
                        index = addFile(ops, index, pi);
                    } else if (info.getItem() instanceof FolderItem) {
                        playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                        appendName(title, info.getTitle());
                        index = addFolder(ops, index, info, 0);
                    } else if (info.getItem() instanceof AmpacheObject) {
                        playListTitle = playListTitle != null ? playListTitle : info.getTitle();
                        appendName(title, info.getTitle());
                        index = addFolder(ops, index, info, 0);
                    }
                }
            }

            // The authority string must match the play-order provider; queue rows, renumbering
            // updates and the cache rows added by scanFileForCache are applied together in this
            // one batch.
            if (ops.size() > 0) {
                context.getContentResolver().applyBatch(
                    "jp.co.melvovo.android.localplayer.playorder", ops);

                UpdatePlayOrderEvent event = new UpdatePlayOrderEvent();
                EventBus.getDefault().post(event);
                if (cacheUris.size() > 0) {
                    UpdateCacheEvent cEvent = new UpdateCacheEvent(cacheUris.toArray(new String[0]));
                    EventBus.getDefault().post(cEvent);
                }

                // The saved playlist uses the first container title as its name and the joined
                // names as its description; when only plain tracks were chosen the name stays
                // null.
                if (!silent && savePlaylist) {
                    PlaylistHelper helper = new PlaylistHelper();
                    helper.createPlaylist(context, playListTitle, title.toString());
                }
            }

            // 再生インデックスを通知
            Intent intent = new Intent(context,
                                       MediaPlayerService.class);
            // The reorder intent is sent even when nothing was queued, such as when silent mode
            // found an existing row.
            intent.setAction("reorder");
            if (playindex != -1) {
                intent.putExtra("index", playindex);
            } else {
                // After Replace, playback is pointed at the first rebuilt row.
                if (type == RegisterType.Replace) {
                    intent.putExtra("index", 1);
                }
            }
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        } finally {
            // For interactive runs the count is the index distance covered; for example, Add from
            // 12 ending at 17 gives 5.
            if (!silent) {
                count = index - startIndex;
            } else {
                count = 1;
            }
        }
        return null;
    }

    /**
     * Silent constructor: Insert mode with no parser and no downloader, so FileViewItem entries
     * add nothing and no download starts.
     */
    public RegisterPlayOrderTask(Context context, ItemSelector selector) {
        this.context = context;
        this.type = RegisterType.Insert;
        this.silent = true;
        this.selector = selector;
        this.setting = new Setting(context);
    }

    /**
     * Interactive constructor; the downloader comes from the application's stream media server, so
     * the application context must be a MyApplication.
     */
    public RegisterPlayOrderTask(Context context, ItemSelector selector, PlaylistParser parser, RegisterType type) {
        this.context = context;
        this.type = type;
        this.silent = false;
        this.selector = selector;
        this.parser = parser;
        this.setting = new Setting(context);
        this.downloader = ((MyApplication) context.getApplicationContext()).getStreamMediaServer().getMediaDownloader();
    }

    /**
     * Must be called before execute, because the background work reads the flag only after the
     * batch is applied.
     */
    public void setSavePlaylist(boolean flag) {
        this.savePlaylist = flag;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!silent) {
            this.progressDialog = new ProgressDialog(context);
            // 処理中メッセージ
            progressDialog.setMessage(context
                                              .getString(R.string.msg_register_playorder));
            progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling the dialog only sets the flag and does not cancel the task, so
            // onPostExecute still runs and dismisses it.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface
                                                       .OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                }
            });

            progressDialog.show();
        }
    }

    /**
     * Stops adding names once the text reaches 64 characters, but the name that crosses the limit
     * is kept whole; 60 characters plus ",Album" gives 66.
     */
    private void appendName(StringBuilder buf, String name) {
        if (buf.length() < 64) {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(name);
        }
    }

    @Override
    protected void onPostExecute(String err) {
        showResult(err);
    }

    /**
     * Dismisses the dialog and shows a count toast only for Replace and Add; the error toast is
     * shown only when the count is 0 and the message is not empty.
     */
    protected void showResult(String err) {
        if (progressDialog != null) {
            progressDialog.dismiss();// プログレスダイアログ停止
        }
        progressDialog = null;
        int count = getCount();
        if (count > 0) {
            if (type == RegisterType.Replace) {
                // 再生件数の複数形メッセージ
                Toast.makeText(
                    context,
                    context.getResources().getQuantityString(
                        R.plurals.info_addplaylist_replaced_results, count, count),
                    Toast.LENGTH_SHORT).show();
            } else if (type == RegisterType.Add) {
                // 追加件数の複数形メッセージ
                Toast.makeText(
                    context,
                    context.getResources().getQuantityString(
                        R.plurals.info_addplaylist_added_results, count, count),
                    Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!MiscUtils.isEmpty(err)) {
                Toast.makeText(context, err, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        // The context is cleared last because the toasts above still need it.
        this.context = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        progressDialog = null;
        context = null;
    }

    /**
     * Valid only after doInBackground has finished.
     */
    public int getCount() {
        return count;
    }

    /**
     * Reads the album's tracks from the cache index with CachelistLoader's where clause and sort
     * order, then queues each row in that order through addTrack.
     */
    private int addAlbum(ArrayList<ContentProviderOperation> ops, int index, AlbumInfo info) {
        Cursor c = null;
        try {
            CachelistLoader.SearchHint hint = CachelistLoader.hintForAlbum(context, setting, info);
            c = context.getContentResolver().query(PlayOrderContentProvider.cacheIndexUri, null, hint.whereClause, hint.whereArgs.toArray(new String[0]), hint.sortOrder);
            if (c != null && c.moveToFirst()) {
                do {
                    Cache track = new Cache().loadFromCursor(c);
                    RecyclerItem item = new RecyclerItem(track);
                    index = addTrack(ops, index, item);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return index;
    }

    /**
     * Same as addAlbum, but with the artist search hint.
     */
    private int addArtist(ArrayList<ContentProviderOperation> ops, int index, ArtistInfo info) {
        Cursor c = null;
        try {
            CachelistLoader.SearchHint hint = CachelistLoader.hintForArtist(context, setting, info);
            c = context.getContentResolver().query(PlayOrderContentProvider.cacheIndexUri, null, hint.whereClause, hint.whereArgs.toArray(new String[0]), hint.sortOrder);
            if (c != null && c.moveToFirst()) {
                do {
                    Cache track = new Cache().loadFromCursor(c);
                    RecyclerItem item = new RecyclerItem(track);
                    index = addTrack(ops, index, item);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return index;
    }

    /**
     * Reads one playlist's members in play order, turns each row into a MediaMetaInfo and queues
     * it through addTrack.
     */
    private int addPlaylist(ArrayList<ContentProviderOperation> ops, int index, PlaylistViewItem pl) {
        Cursor c = null;
        try {
            Uri uri;
            String sort;
            String where = null;
            String[] whereArgs = null;
            // Selected items are MediaStore playlists read by play order. Other items are app
            // playlists read by f_playlist_id in f_index order.
            if (pl.isSelected()) {
                // メディア
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                                                                       pl.getId());
                sort = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            } else {
                // マニュアル
                uri = PlaylistContentProvider.playlistItemUri;
                where = "f_playlist_id = ?";
                whereArgs = new String[]{String
                        .valueOf(pl.getId())};
                sort = "f_index";
            }

            c = context.getContentResolver().query(
                uri, null, where, whereArgs, sort);
            if (c != null && c.moveToFirst()) {
                do {
                    // MediaStore rows are mapped column by column, and the path goes into path2 as
                    // the track's source.
                    if (pl.isSelected()) {
                        String title = c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE));
                        String path = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                        MediaMetaInfo track = new MediaMetaInfo();
                        track.setId2(c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                        track.setTitle(c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                        track.setAlbum(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                        track.setArtist(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                        track.setPath2(path);
                        track.setId(c.getLong(c.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION)));

                        RecyclerItem item = new RecyclerItem(track);
                        index = addTrack(ops, index, item);
                    } else {
                        // App playlist rows have their own columns, so MediaMetaInfo reads the
                        // cursor row directly.
                        String title = c.getString(c
                                                           .getColumnIndex("f_title"));
                        MediaMetaInfo track = new MediaMetaInfo(c);
                        RecyclerItem item = new RecyclerItem(track);
                        index = addTrack(ops, index, item);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return index;
    }

    /**
     * Expands a playlist file into its tracks with the parser; if parsing throws partway, the
     * tracks already queued stay and the error is only logged.
     */
    private int addFile(ArrayList<ContentProviderOperation> ops, int index, FileViewItem file) {
        if (parser != null) {
            try {
                List<MediaMetaInfo> list = parser.parse(file);
                for (MediaMetaInfo item : list) {
                    RecyclerItem mediaItem = new RecyclerItem(item);
                    index = addTrack(ops, index, mediaItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return index;
    }

    /**
     * Walks the children the selector returns for a folder or remote object, handling each kind
     * like the top-level loop and returning the last index used.
     */
    private int addFolder(ArrayList<ContentProviderOperation> ops, int index, RecyclerItem folder, int deep) {
        List<RecyclerItem> list = selector.selectItems(folder);
        for (RecyclerItem info : list) {
            if (cancelled) {
                break;
            }

            // サブアイテムを列挙
            if (info.getItem() instanceof AlbumInfo) {
                AlbumInfo ai = (AlbumInfo) info.getItem();
                index = addAlbum(ops, index, ai);
            } else if (info.getItem() instanceof ArtistInfo) {
                ArtistInfo ai = (ArtistInfo) info.getItem();
                index = addArtist(ops, index, ai);
            } else if (info.getItem() instanceof ITrack) {
                index = addTrack(ops, index, info);
            } else if (info.getItem() instanceof PlaylistViewItem) {
                PlaylistViewItem pi = (PlaylistViewItem) info.getItem();
                index = addPlaylist(ops, index, pi);
            } else if (info.getItem() instanceof FileViewItem) {
                FileViewItem fi = (FileViewItem) info.getItem();
                index = addFile(ops, index, fi);
            } else if (info.getItem() instanceof FolderItem) {
                // The expand-folder setting removes the depth limit entirely.
                if (setting.isExpandFolder() || deep < maxDepth) {
                    index = addFolder(ops, index, info, deep + 1);
                }
            }
        }
        return index;
    }

    /**
     * Queues one track and returns its new f_index; a local file with a cache entry takes its
     * metadata from the cache, anything else takes it from the track.
     */
    private int addTrack(ArrayList<ContentProviderOperation> ops, int index, RecyclerItem s) {
        ITrack track = (ITrack) s.getItem();
        // Only a source that resolves to an existing local file can use the cache index.
        File file = Environments.getFileForSource(context, track.getPath());
        if (file != null && file.exists()) {
            // ファイルが直接存在する場合
            Cache cache = CacheIndexHelper.findCacheByUri(context, track.getPath());
            // A missing cache entry is scanned now; the scan adds its insert operations to the
            // same batch, so they are applied together with the queue rows.
            if (cache == null) {
                String type = new Setting(context).getDefaultEncodingValue();
                cache = CacheIndexHelper.scanFileForCache(track.getPath(), file, type, track.getAlbumArtPath(), ops);
                if (cache != null) cacheUris.add(cache.getPath());
            }
            if (cache != null) {
                // キャッシュがヒットすれば、アルバムとアーティストも登録
                if (CacheIndexHelper.insertAlbumAndArtistIfMissing(context, track)) {
                    cacheUris.add(cache.getPath());
                }
                // 再生コンテントへ追加
                index++;
                ops.add(ContentProviderOperation
                                .newInsert(PlayOrderContentProvider.playOrderUri)
                                .withValue("f_index", index)
                                .withValue("f_play_index", index)
                                .withValue("f_uri", cache.getPath())
                                .withValue("f_mime", cache.getMimeType())
                                .withValue("f_title", cache.getTitle2())
                                .withValue("f_artist", cache.getArtist())
                                .withValue("f_album", cache.getAlbum())
                                .withValue("f_albumart",
                                           cache.getAlbumArtPath())
                                // a part of a file (index entry, bookmark) keeps its span
                                .withValue("f_position", track.getDateAdded())
                                .withValue("f_duration", track.getDateModified() > 0 ? track.getDateModified() : cache.getDateModified())
                                .withValue("f_control", track.getYear())
                                .build());
                // Returns early, so local cached files never trigger auto download.
                return index;
            }
        }

        // 再生コンテントへ追加
        index++;
        ops.add(ContentProviderOperation
                        .newInsert(PlayOrderContentProvider.playOrderUri)
                        .withValue("f_index", index)
                        .withValue("f_play_index", index)
                        .withValue("f_uri", track.getPath())
                        .withValue("f_mime", track.getMimeType())
                        .withValue("f_title", track.getTitle2())
                        .withValue("f_artist", track.getArtist())
                        .withValue("f_album", track.getAlbum())
                        .withValue("f_albumart", track.getAlbumArtPath())
                        .withValue("f_position", track.getDateAdded())
                        .withValue("f_duration", track.getDateModified())
                        .withValue("f_control", track.getYear())
                        .build());

        // Auto download needs both the setting and a downloader, which only the interactive
        // constructor provides.
        if (setting.isAutoDownload() && downloader != null) {
            downloader.download(context, track.getPath(), track.getTitle2());
        }

        return index;
    }
}
