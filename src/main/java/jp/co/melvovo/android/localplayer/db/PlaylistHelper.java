/*
 * Saves the current play order as a new playlist, and rewrites a saved playlist's items, through
 * the playlist and play-order content providers. createPlaylist works on a shared background
 * thread. It inserts one playlist row and takes the new id from the returned URI. It then reads
 * the play order sorted by f_index and batch-inserts one item per row, linked by f_playlist_id.
 * replacePlaylistItems runs on the caller's thread: it deletes the playlist's items, then sends a
 * count/modified update plus the new inserts as one batch. queryCount gives a row count through a
 * count(*) projection.
 */
package jp.co.melvovo.android.localplayer.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class PlaylistHelper {
    static final String TAG = PlaylistHelper.class.getSimpleName();

    /**
     * Static single-thread executor shared by every instance, so queued createPlaylist jobs run
     * one at a time in submission order, off the caller's thread.
     */
    static ExecutorService executor = Executors.newSingleThreadExecutor();

    public void createPlaylist(final Context context, final String name, final String description) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // One timestamp serves the default name and both f_created and f_modified, so a
                // new playlist starts with equal created and modified times.
                java.util.Date mTime = Calendar.getInstance().getTime();
                DateFormat df = android.text.format.DateFormat.getDateFormat(context);

                String pName;
                String pDescription;
                if (MiscUtils.isEmpty(name)) {
                    // The default name is "PLAYLIST-" plus the locale's short date with no time
                    // part, so playlists created on the same day without a name get identical
                    // titles.
                    pName = "PLAYLIST-" + df.format(mTime);
                } else {
                    pName = name;
                }
                if (description == null) {
                    // A null description is stored as an empty string, so the column is never null
                    // for rows made here.
                    pDescription = "";
                } else {
                    pDescription = description;
                }
                // f_count is the number of play-order rows, counted with no filter in a separate
                // query before the items are read.
                int pCount = queryCount(context, PlayOrderContentProvider.playOrderUri, null, null);
                long pCreated = mTime.getTime();

                // playlistにデータを一件作成
                ContentValues values = new ContentValues();
                values.put("f_title", pName);
                values.put("f_description", pDescription);
                values.put("f_count", pCount);
                values.put("f_created", pCreated);
                values.put("f_modified", pCreated);

                Uri plUri = PlaylistContentProvider.playlistUri;
                Uri ret = context.getContentResolver().insert(plUri, values);
                // parseId reads the trailing numeric segment of the inserted row's URI; that id is
                // written into every copied item's f_playlist_id.
                long playlistID = ContentUris.parseId(ret);

                // playlistItemにcurrentplaylistのデータを複数件作成
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                Cursor cursor = null;
                int idx = 0;
                try {
                    cursor = context.getContentResolver().query(
                            PlayOrderContentProvider.playOrderUri,
                            new String[]{
                                    "f_uri",
                                    "f_mime",
                                    "f_title",
                                    "f_artist",
                                    "f_album",
                                    "f_albumart",
                                    "f_position",
                                    "f_duration",
                                    "f_control"
                            }, null, null,
                            "f_index");
                    // With a null cursor the playlist row stays with no items and no change
                    // notification is sent.
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // idx renumbers from 0 in f_index order, so play-order indexes 3, 7, 9
                            // become 0, 1, 2; the cursor columns follow the projection order
                            // above, and each value is read as a string.
                            operations.add(ContentProviderOperation.newInsert(PlaylistContentProvider.playlistItemUri)
                                    .withValue("f_index", idx++)
                                    .withValue("f_uri", cursor.getString(0))
                                    .withValue("f_mime", cursor.getString(1))
                                    .withValue("f_title", cursor.getString(2))
                                    .withValue("f_artist", cursor.getString(3))
                                    .withValue("f_album", cursor.getString(4))
                                    .withValue("f_albumart", cursor.getString(5))
                                    .withValue("f_position", cursor.getString(6))
                                    .withValue("f_duration", cursor.getString(7))
                                    .withValue("f_control", cursor.getString(8))
                                    .withValue("f_playlist_id", playlistID)
                                    .build());
                        }

                        // An empty play order skips both the batch and the notification; a batch
                        // exception is only printed, and notifyChange still runs afterwards.
                        if (operations.size() > 0) {
                            try {
                                context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.playlist", operations);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            LogUtil.debug(TAG, "notifyChange playlist index");
                            context.getContentResolver().notifyChange(
                                    PlaylistContentProvider.playlistItemUri, null);
                        }
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Static and synchronous, unlike createPlaylist. The delete is issued on its own before the
     * batch, so if the batch throws, the playlist is left with no items. A null holders array
     * throws after the delete has already run.
     */
    public static void replacePlaylistItems(Context context, long playlistID, RecyclerItem[] holders) {
        java.util.Date mTime = Calendar.getInstance().getTime();

        ContentResolver resolver = context.getContentResolver();
        // 以前のアイテムをクリア
        resolver.delete(PlaylistContentProvider.playlistItemUri, "f_playlist_id = ?", new String[]{
                String.valueOf(playlistID)});
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            // カウントを更新
            Uri mUri = ContentUris.withAppendedId(PlaylistContentProvider.playlistUri, playlistID);
            // The update goes first in the batch: f_count becomes holders.length, so three holders
            // give f_count 3 and items indexed 0, 1, 2.
            operations.add(ContentProviderOperation.newUpdate(mUri)
                    .withValue("f_count", holders.length)
                    .withValue("f_modified", mTime.getTime())
                    .build());

            // 再度挿入
            int idx = 0;
            for (int i = 0; i < holders.length; i++) {
                RecyclerItem model = holders[i];

                {
                    // Each RecyclerItem's getItem must return a MediaMetaInfo; any other type
                    // throws ClassCastException, which is not among the caught exceptions, though
                    // the finally block still notifies.
                    MediaMetaInfo item = (MediaMetaInfo) model.getItem();
                    operations.add(ContentProviderOperation.newInsert(PlaylistContentProvider.playlistItemUri)
                            .withValue("f_index", idx++)
                            .withValue("f_uri", item.getPath())
                            .withValue("f_mime", item.getMimeType())
                            .withValue("f_title", item.getTitle2())
                            .withValue("f_artist", item.getArtist())
                            .withValue("f_album", item.getAlbum())
                            .withValue("f_albumart", item.getAlbumArtPath())
                            .withValue("f_position", item.getDateAdded())
                            .withValue("f_duration", item.getDateModified())
                            .withValue("f_control", item.getYear())
                            .withValue("f_playlist_id", playlistID)
                            .build());
                }
            }

            if (operations.size() > 0) {
                resolver.applyBatch("jp.co.melvovo.android.localplayer.playlist", operations);
                LogUtil.debug(TAG, "notifyChange playlist index");
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            // Runs after success, after a caught batch failure, or while an uncaught exception
            // propagates, so observers of playlist items are always told to reload.
            resolver.notifyChange(PlaylistContentProvider.playlistItemUri, null);
        }
    }

    /**
     * Returns 0 when the provider gives a null cursor or a cursor with no row; otherwise it
     * returns the first column of the first row. Null selection and selectionArgs count every row
     * at the URI.
     */
    public int queryCount(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{
                    "count(*) AS count"
            }, selection, selectionArgs, null);
            if (cursor == null) {
                return 0;
            } else if (!cursor.moveToFirst()) {
                return 0;
            } else {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
