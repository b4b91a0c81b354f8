/*
 * Saves edited title, artist, album, art path and lyrics for a batch of items whose data is either
 * a cache entry or a play-order track. updateTags walks the items on the worker thread and gathers
 * provider operations in one list: a cache-index row update for cache entries, a lyrics update or
 * insert, and a play-order update matched by URI. When the setting allows, it also rewrites the
 * ID3 tags of the local source file. The whole list is applied in a single applyBatch at the end,
 * after which events are posted; onPostExecute then dismisses the dialog and rescans rewritten
 * files.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.cachelist.UpdateCacheEvent;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdatePlayOrderEvent;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class UpdateTagTask extends AsyncTask<MediaItem, Integer, String> {
    private static final String TAG = UpdateTagTask.class.getSimpleName();
    private Context context;
    private DisplayImageOptions displayOptions;
    private ProgressDialog progressDialog;
    private ArrayList<String> updatedFiles = new ArrayList<String>();

    /**
     * The image options are built here on the constructing thread; updateTags uses them to load
     * art synchronously for embedding.
     */
    public UpdateTagTask(Context context) {
        this.context = context;
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).showImageOnLoading(R.drawable.no_jacket_image).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.message_submitbtn));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the spinner stays until onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        if (updatedFiles.size() > 0) {
            MediaScannerConnection.scanFile(context, updatedFiles.toArray(new String[0]), null, null);
        }
    }

    /**
     * Always returns null; results show up through the batch, the posted events and updatedFiles.
     * Any item whose data is not a Cache is cast to Track.
     */
    protected String updateTags(MediaItem... items) {
        Setting setting = new Setting(context);
        ArrayList<String> albumArtList = new ArrayList<String>();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (MediaItem item : items) {

            String uri;
            String title;
            String album;
            String artist;
            String albumArtPath;
            String lyrics;

            if (item.data instanceof Cache) {
                // キャッシュのとき
                Cache cache = (Cache) item.data;
                uri = cache.getPath();
                title = cache.getTitle2();
                album = cache.getAlbum();
                artist = cache.getArtist();
                albumArtPath = cache.getAlbumArtPath();
                // Lyrics travel in the cache's extra field and in the track's tag field, and each
                // is cleared on the object once read.
                lyrics = cache.getExtra();
                cache.setExtra(null);

                // Cache rows are addressed by id. Artist and album are stored normalized, while
                // f_sort_group gets the artist as entered.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(PlayOrderContentProvider.cacheIndexUri, cache.getId()))
                        .withValue("f_title", title)
                        .withValue("f_artist", MiscUtils.normalize(artist))
                        .withValue("f_sort_group", artist)
                        .withValue("f_album", MiscUtils.normalize(album));
                // A null art path leaves the stored f_albumart unchanged.
                if (albumArtPath != null) {
                    builder.withValue("f_albumart", albumArtPath);
                }

                ops.add(builder.build());

                // These two helpers run immediately, not through the batch, so they take effect
                // before the queued updates are applied and whether or not the batch later
                // succeeds.
                CacheIndexHelper.insertAlbumAndArtistIfMissing(context, cache);
                CacheIndexHelper.updateArtwork(context, cache, albumArtPath);

            } else {
                Track track = (Track) item.data;
                uri = track.getPath();
                title = track.getTitle2();
                album = track.getAlbum();
                artist = track.getArtist();
                albumArtPath = track.getAlbumArtPath();
                lyrics = track.getTag();
                track.setTag(null);
            }

            // Play-order rows are matched by f_uri, so every entry with the same URI gets the raw,
            // not normalized, values. This builder is added to ops only after the file step, so
            // each item's operations run in the order cache update, lyrics operation, play-order
            // update.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(PlayOrderContentProvider.playOrderUri)
                    .withValue("f_title", title)
                    .withValue("f_artist", artist)
                    .withValue("f_album", album)
                    .withSelection("f_uri = ?", new String[] {
                        uri
                    });
            if (albumArtPath != null) {
                builder.withValue("f_albumart", albumArtPath);
                // Only URIs whose art path was set are announced in the UpdatePlayOrderEvent after
                // the batch.
                albumArtList.add(uri);
            }
            if (lyrics != null) {
                // getLyricsId gives -1 when no lyrics row exists for the URI, and then a new row
                // is inserted instead of updated.
                long id = CacheIndexHelper.getLyricsId(context, uri);
                if (id != -1) {
                    ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(PlayOrderContentProvider.lyricsUri, id)).withValue("f_lyrics", lyrics).build());
                } else {
                    ops.add(ContentProviderOperation.newInsert(PlayOrderContentProvider.lyricsUri).withValue("f_uri", uri).withValue("f_lyrics", lyrics).build());
                }
            }

            // Files are rewritten only when tag writing is on and the URI is not a stream scheme.
            if (setting.isUpdateOriginal() && !StreamCacheClient.isSupportedScheme(Uri.parse(uri).getScheme())) {
                // 管理元ファイル
                File file = Environments.getFileForSource(context, uri);

                // Artist, album and title are always overwritten in the tag. Lyrics are written
                // only when present, and setPictureList is called only when the art image loads.
                if (file != null && file.exists()) {
                    MyID3 myID3 = new MyID3();
                    Vector<ImageData> imageDataVector = new Vector<ImageData>();

                    try {
                        MusicMetadataSet metadataSet = myID3.read(file);

                        if (metadataSet != null) {
                            MusicMetadata metadata = (MusicMetadata) metadataSet.getSimplified();

                            // write album, artist, title and lyrics
                            metadata.setArtist(artist);
                            metadata.setAlbum(album);
                            metadata.setSongTitle(title);
                            if (lyrics != null) {
                                metadata.setLyrics(lyrics);
                            }

                            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(albumArtPath, displayOptions);
                            if (bitmap != null) {
                                imageDataVector.add(new ImageData(MediaUtils.bitmapToJpeg(bitmap), "", "", 3));
                                metadata.setPictureList(imageDataVector);
                            }

                            myID3.update(file, metadataSet, metadata);

                            updatedFiles.add(file.getAbsolutePath());
                        }
                    } catch (ID3ReadException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ID3WriteException e) {
                        e.printStackTrace();
                    }
                }

            }
            ops.add(builder.build());
        }

        // The batch goes to the play-order provider authority. If it throws, the failure is
        // printed and no event is posted. On success, UpdateCacheEvent is posted even when no
        // cache item was in the batch.
        if (ops.size() > 0) {
            try {
                context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.playorder", ops);
                if (albumArtList.size() > 0) {
                    String[] uriStrs = albumArtList.toArray(new String[0]);
                    // 発行
                    EventBus.getDefault().post(new UpdatePlayOrderEvent(uriStrs));
                }
                EventBus.getDefault().post(new UpdateCacheEvent());
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected String doInBackground(MediaItem... params) {
        return updateTags(params);
    }
}
