/*
 * Deletes the playlists, playlist files and playlist tracks wrapped in the given RecyclerItems on
 * a background thread while a spinner dialog that cannot be cancelled is shown. onPreExecute opens
 * the dialog on the UI thread, doInBackground hands every item to deleteItems, and onPostExecute
 * passes its result to showResult, which closes the dialog and shows a toast. The RecyclerItem
 * given to the constructor is consulted only for MediaMetaInfo entries, as the playlist those
 * tracks are removed from. A playlist's selected flag picks whether rows are deleted from the
 * MediaStore or from the app's PlaylistContentProvider.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;

public class DeletePlaylistTask extends AsyncTask<RecyclerItem, Integer, String>{
    private static final String TAG = DeletePlaylistTask.class.getSimpleName();
    /**
     * Used for the dialog, the content resolver and the toasts, so it must be a Context that can
     * show a dialog.
     */
    private Context context;
    /**
     * Playlist that MediaMetaInfo entries are deleted from; other item kinds ignore it.
     */
    private RecyclerItem item;
    /**
     * Created in onPreExecute and dismissed in showResult, so showResult relies on onPreExecute
     * having run first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected String doInBackground(RecyclerItem... params) {
        // Runs off the UI thread; the result is null when every delete ran without throwing,
        // otherwise the exception message.
        return deleteItems(params);
    }

    @Override
    protected void onPostExecute(String s) {
        showResult(s);
    }

    public DeletePlaylistTask(Context context, RecyclerItem item) {
        this.context = context;
        this.item = item;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progress_slave_deleting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Without setCancelable(false) the back key could close the dialog mid-delete; here only
        // showResult closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Handles the items in array order and stops at the first exception, so items before the
     * failing one stay deleted and later ones are never tried. An empty array deletes nothing and
     * returns null.
     */
    protected String deleteItems(RecyclerItem... items) {
        String message = null;
        try {
            for (RecyclerItem item: items) {
                if (item.getItem() instanceof PlaylistViewItem) {
                    PlaylistViewItem playlist = (PlaylistViewItem) item.getItem();
                    if (playlist.isSelected()) {
                        // playlist stored in the MediaStore
                        context.getContentResolver().delete(
                                MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId()),
                                null,
                                null);

                        // Member rows are removed through the playlist's members URI first, then
                        // the playlist row itself is matched by _ID, with the id passed as a
                        // selection argument.
                        context.getContentResolver().delete(
                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Playlists._ID + " = ?",
                                new String[]{
                                        String.valueOf(playlist.getId())
                                });
                    } else {
                        // playlist stored in the app's own provider
                        context.getContentResolver().delete(
                                ContentUris.withAppendedId(
                                        PlaylistContentProvider.playlistUri, playlist.getId()),
                                null, null);

                        // Here the playlist row goes first, then its track rows are matched
                        // through the f_playlist_id column.
                        context.getContentResolver().delete(
                                PlaylistContentProvider.playlistItemUri,
                                "f_playlist_id = ?",
                                new String[]{
                                        String.valueOf(playlist.getId())
                                });
                    }
                } else if (item.getItem() instanceof FileViewItem) {
                    // The item's data is cast to File; data of another type throws
                    // ClassCastException, which is caught below and becomes the result message.
                    File file = (File) ((FileViewItem) item.getItem()).getData();
                    // A null or already absent file is skipped without error.
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                } else if (item.getItem() instanceof MediaMetaInfo) {
                    // MediaMetaInfo entries are deleted only when the constructor's item wraps a
                    // PlaylistViewItem; otherwise they are passed over.
                    if (!(this.item.getItem() instanceof FileViewItem)
                            && this.item.getItem() instanceof PlaylistViewItem) {
                        PlaylistViewItem pitem = (PlaylistViewItem) this.item.getItem();
                        // The playlist's selected flag picks the store: set means the member row
                        // is removed from that playlist's MediaStore members URI by its _ID.
                        if (pitem.isSelected()) {
                            MediaMetaInfo media = (MediaMetaInfo) item.getItem();
                            context.getContentResolver().delete(
                                    MediaStore.Audio.Playlists.Members.getContentUri("external", pitem.getId()),
                                    MediaStore.Audio.Playlists.Members._ID + " = ?",
                                    new String[] {
                                            String.valueOf(media.getId())
                                    }
                            );
                        } else {
                            MediaMetaInfo media = (MediaMetaInfo) item.getItem();
                            // In the app provider the track row is addressed by appending the
                            // media id to the playlist-item URI, without the playlist id.
                            context.getContentResolver().delete(
                                    ContentUris.withAppendedId(PlaylistContentProvider.playlistItemUri, media.getId()),
                                    null,
                                    null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The message becomes the task result and is shown as the toast text.
            message = e.getMessage();
        }
        return message;
    }

    /**
     * Called on the UI thread from onPostExecute; a non-null string is shown as the toast text,
     * and null shows the deleted message.
     */
    protected void showResult(String s) {
        progressDialog.dismiss();
        if (s != null) {
            Toast.makeText(context, s, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(context,
                    context.getString(R.string.msg_slave_deleted),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
