/*
 * Deletes or detaches cached tracks for a set of list items off the UI thread, under a spinner
 * dialog the user cannot cancel. Each album, artist or cache item is expanded into
 * ContentProviderOperations on the play order authority. Albums and artists first query their
 * cache rows. The whole list is applied in one applyBatch call, after which an UpdateCacheEvent
 * asking for a refresh is posted on the EventBus. The error message, or null, flows from
 * doInBackground to onPostExecute, which dismisses the dialog and shows a toast.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Removes cached tracks of the given albums, artists or caches from the play order provider.
 */
public class DeleteCacheTask extends AsyncTask<RecyclerItem, Void, String> {
    private static final String TAG = DeleteCacheTask.class.getSimpleName();
    private Context context;
    private Setting setting;
    private ProgressDialog progressDialog;
    /**
     * When true, cache rows and the album or artist rows are deleted; when false, streamed cache
     * rows survive with their file path cleared, and other rows go only if their local file is
     * gone.
     */
    private boolean deleteFiles;

    public DeleteCacheTask(Context context, boolean deleteFiles) {
        super();
        this.context = context;
        this.deleteFiles = deleteFiles;
        this.setting = new Setting(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_doing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the dialog stays until showResult dismisses it in onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(RecyclerItem... params) {
        return deleteItems(params);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    /**
     * Returns null on success or the exception message on failure; an exception from a query or
     * the batch is caught here and turned into that message. Items whose wrapped object is none of
     * the three types add no operations.
     */
    protected String deleteItems(RecyclerItem...params) {
        String err = null;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            int cacheCount = 0;
            for (RecyclerItem item : params) {
                if (item.getItem() instanceof AlbumInfo) {
                    cacheCount = collectAlbumOps(operations, cacheCount, (AlbumInfo)item.getItem());
                } else if (item.getItem() instanceof ArtistInfo) {
                    cacheCount = collectArtistOps(operations, cacheCount, (ArtistInfo)item.getItem());
                } else if (item.getItem() instanceof Cache) {
                    cacheCount = collectCacheOps(operations, cacheCount, item);
                }
            }
            // With nothing collected, no batch is applied and no refresh event is posted.
            if (operations.size() > 0) {
                // Operations run as one batch in list order, so each item's cache rows are handled
                // before the album or artist row added after them.
                context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.playorder", operations);
                LogUtil.debug(TAG, "notifyChange cache index");

                // Update start
                UpdateCacheEvent updateCacheEvent = new UpdateCacheEvent();
                updateCacheEvent.setNeedsRefresh(true);
                // Posted only after the batch has been applied, so listeners that reload see the
                // updated rows.
                EventBus.getDefault().post(updateCacheEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();

            err = e.getMessage();
        }

        return err;
    }

    protected void showResult(String msg) {
        progressDialog.dismiss();

        if(msg != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, context.getString(R.string.msg_delete_complete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queries the cache index with the search hint CachelistLoader builds for this album and feeds
     * each row to collectCacheOps. Only when deleteFiles is set and the album id is positive does
     * it then add a delete of the album row. The cursor is closed in finally even if a row fails
     * to load.
     */
    private int collectAlbumOps(ArrayList<ContentProviderOperation> operations, int cacheCount,  AlbumInfo albumInfo) {
        Cursor cursor = null;
        try {
            CachelistLoader.SearchHint hint = CachelistLoader.hintForAlbum(context, setting, albumInfo);
            cursor = context.getContentResolver().query(
                    PlayOrderContentProvider.cacheIndexUri,
                    null,
                    hint.whereClause,
                    hint.whereArgs.toArray(new String[0]),
                    hint.sortOrder);
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    Cache cache = new Cache().loadFromCursor(cursor);
                    cacheCount = collectCacheOps(operations, cacheCount, new RecyclerItem(cache));
                } while (cursor.moveToNext());
            }
            if (deleteFiles && albumInfo.id > 0) {
                operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PlayOrderContentProvider.albumUri, albumInfo.id)).build());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cacheCount;
    }
    /**
     * Same steps as collectAlbumOps, but with the artist hint and the artist row.
     */
    private int collectArtistOps(ArrayList<ContentProviderOperation> operations, int cacheCount, ArtistInfo artistInfo) {
        Cursor cursor = null;
        try {
            CachelistLoader.SearchHint hint = CachelistLoader.hintForArtist(context, setting, artistInfo);
            cursor = context.getContentResolver().query(
                    PlayOrderContentProvider.cacheIndexUri,
                    null,
                    hint.whereClause,
                    hint.whereArgs.toArray(new String[0]),
                    hint.sortOrder);
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    Cache cache = new Cache().loadFromCursor(cursor);
                    cacheCount = collectCacheOps(operations, cacheCount, new RecyclerItem(cache));
                } while (cursor.moveToNext());
            }
            if (deleteFiles && artistInfo.id > 0) {
                operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PlayOrderContentProvider.artistUri, artistInfo.id)).build());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cacheCount;
    }
    /**
     * Chooses by the scheme of the cache path. For a scheme StreamCacheClient supports, the row is
     * deleted (deleteFiles) or updated with f_filepath set to null. The local file is removed at
     * once, before the batch is applied. For any other scheme, the row is deleted when deleteFiles
     * is set or no local file exists. For example, with deleteFiles false and an existing file,
     * nothing is added.
     */
    private int collectCacheOps(ArrayList<ContentProviderOperation> operations, int cacheCount, RecyclerItem recyclerItem) {
        Cache cache = (Cache) recyclerItem.getItem();
        Uri uri = Uri.parse(cache.getPath());
        String scheme = uri.getScheme();
        if (StreamCacheClient.isSupportedScheme(scheme)) {
            if (deleteFiles) {
                operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PlayOrderContentProvider.cacheIndexUri, cache.getId())).build());
            } else {
                operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(PlayOrderContentProvider.cacheIndexUri, cache.getId()))
                        .withValue("f_filepath", null).build());
            }
            if (cache.getFilePath() != null) {
                File f = new File(cache.getFilePath());
                if (f.exists()) {
                    f.delete();
                }
            }
        } else if (deleteFiles || (cache.getFilePath() != null && new File(cache.getFilePath()).exists()) == false) {
            operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PlayOrderContentProvider.cacheIndexUri, cache.getId())).build());
        }
        return cacheCount;
    }
}
