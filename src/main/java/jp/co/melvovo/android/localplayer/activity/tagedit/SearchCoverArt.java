/*
 * Looks up cover art on the Last.fm web service for a batch of tracks and saves the first usable
 * image URL for each one. Tracks come from the execute arguments. When none are passed, they are
 * loaded by id from the play-order provider. A track without art tries an album.getInfo lookup
 * first, and tries track.getInfo only if that yields nothing. A hit goes through updateAlbumArt,
 * which updates the cache index and play-order rows, posts an UpdatePlayOrderEvent, calls the
 * onTrackUpdated hook and may embed the image in the file's ID3 tag. Rewritten file paths collect
 * in updatedFiles and go to the media scanner in onPostExecute. onPreExecute must run before the
 * worker thread, because it creates the Handler, dialog, Setting and image options used there.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdatePlayOrderEvent;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;
import jp.co.melvovo.android.localplayer.media.lastfm.Album;
import jp.co.melvovo.android.localplayer.media.lastfm.AlbumBuilder;
import jp.co.melvovo.android.localplayer.media.lastfm.ImageUrl;
import jp.co.melvovo.android.localplayer.media.lastfm.Track;
import jp.co.melvovo.android.localplayer.media.lastfm.TrackBuilder;
import jp.co.melvovo.android.localplayer.media.lastfm.UrlUtil;
import jp.co.melvovo.android.localplayer.media.lastfm.WSError;
import jp.co.melvovo.android.localplayer.media.lastfm.WSErrorBuilder;
import jp.co.melvovo.android.localplayer.media.lastfm.XMLBuilder;
import jp.co.melvovo.android.localplayer.media.lastfm.XMLUtil;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.cmc.music.common.ID3ReadException;
import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.ImageData;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SearchCoverArt extends AsyncTask<ITrack, Integer, Integer> {
    private static final String TAG = SearchCoverArt.class.getSimpleName();
    ProgressDialog progressDialog;
    Context context;
    Setting setting;
    /**
     * Number of tracks in the current batch. It is set in searchAlbumArt after the track list is
     * resolved, and read on the UI thread to decide whether to show a counter.
     */
    int totalCount;
    private Handler handler;
    private DisplayImageOptions displayOptions;
    /**
     * Absolute paths of files whose ID3 tags were rewritten. It is filled on the worker thread in
     * updateAlbumArt and read in onPostExecute, after the background work has finished.
     */
    private ArrayList<String> updatedFiles = new ArrayList<String>();

    /**
     * Only the most recent web-service error is kept, because each WSError caught in
     * searchAlbumArt overwrites both this field and errorCode.
     */
    private String errorMessage;
    private int errorCode;

    /**
     * Track ids to load from the play-order provider when execute is called without tracks. If
     * this is null or empty, such a call finds nothing.
     */
    private Integer[] trackIds;

    /**
     * With this constructor, execute must be given the tracks, otherwise searchAlbumArt returns 0.
     */
    public SearchCoverArt(Context context) {
        this.context = context;
    }

    public SearchCoverArt(Context context, Integer[] trackIds) {
        this.context = context;
        this.trackIds = trackIds;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here on the UI thread so the Handler is bound to that thread's looper;
        // onProgressUpdate posts to it from the worker thread.
        handler = new Handler();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.message_submitbtn_lastfm));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.show();
        setting = new Setting(context);
        // Disk caching only, with RGB_565 bitmaps; updateAlbumArt uses these options to load the
        // chosen image synchronously before converting it to JPEG.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).showImageOnLoading(R.drawable.no_jacket_image).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    protected Integer doInBackground(ITrack... params) {
        return searchAlbumArt(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        // Only files whose tags were rewritten are rescanned so the media store sees the new
        // embedded picture; with no rewritten files nothing is scanned.
        if (updatedFiles.size() > 0) {
            MediaScannerConnection.scanFile(context, updatedFiles.toArray(new String[0]), null, null);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // ワーカースレッドから直接呼ばれるため、表示はHandler経由で更新する
        final int tmp = values[0].intValue();
        // tmp is the 1-based track index, copied to a final local because the Runnable reads it
        // later on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder(context.getString(R.string.message_submitbtn_lastfm));
                // A counter is shown only for batches of more than one track; for example, the
                // second of three tracks shows the base message followed by [2/3].
                if (totalCount > 1) {
                    sb.append("[" + tmp + "/" + totalCount + "]");
                }
                progressDialog.setMessage(sb.toString());
            }
        });
    }

    public Context getContext() {
        return context;
    }

    /**
     * Saves the art location of one track and does nothing unless both getPath and getAlbumArtPath
     * are non-null. It then updates the cache index, updates every play-order row whose f_uri
     * matches, notifies listeners and, if enabled, embeds the image in the audio file. It loads
     * the image synchronously, so it must run off the UI thread.
     */
    public void updateAlbumArt(ITrack cache) {
        String uri = cache.getPath();
        String albumPath = cache.getAlbumArtPath();
        if(uri != null && albumPath != null) {
            //Cache更新
            CacheIndexHelper.updateCacheAlbumArt(context, uri, albumPath);
            LogUtil.debug(TAG, "update albumart:"+albumPath);
            ContentValues cv = new ContentValues();
            cv.put("f_albumart", albumPath);
            // count is the number of matching play-order rows. It can be 0 when the track is not
            // in the play order, and that case is only logged.
            int count = context.getContentResolver().update(PlayOrderContentProvider.playOrderUri,
                    cv,
                    "f_uri = ?",
                    new String[] {
                        uri
                    }
                    );
            // 発行
            EventBus.getDefault().post(
                    new UpdatePlayOrderEvent(new String[] {
                        uri
                    }));
            onTrackUpdated(cache);
            // Tag writing needs the setting turned on and a URI scheme that the stream cache
            // client does not support; the source file must also resolve and exist.
            if (setting.isUpdateOriginal() && !StreamCacheClient.isSupportedScheme(Uri.parse(uri).getScheme())) {
                File file = Environments.getFileForSource(context, uri);
                if (file != null && file.exists()) {
                    MyID3 myID3 = new MyID3();
                    Vector<ImageData> imageDataVector = new Vector<ImageData>();
                    try {
                        MusicMetadataSet metadataSet = myID3.read(file);

                        if (metadataSet != null) {
                            // The image is fetched only after the tag was read; if it cannot be
                            // loaded, the file is left unchanged and is not queued for scanning.
                            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(albumPath, displayOptions);
                            if (bitmap != null) {
                                // The tag's picture list is replaced with this single JPEG image.
                                imageDataVector.add(new ImageData(MediaUtils.bitmapToJpeg(bitmap), "", "", 3));
                                MusicMetadata metadata = (MusicMetadata)metadataSet.getSimplified();
                                // write picture
                                metadata.setPictureList(imageDataVector);

                                myID3.update(file, metadataSet, metadata);
                                updatedFiles.add(file.getAbsolutePath());
                            }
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
            LogUtil.debug(TAG, "album art update playorder count=" + count);
        }
    }

    /**
     * Called on the worker thread after a track got new art.
     */
    protected void onTrackUpdated(ITrack track) {
    }

    /**
     * Returns how many tracks received art. Explicit arguments take priority over trackIds; with
     * neither, it returns 0 before totalCount is set.
     */
    protected Integer searchAlbumArt(ITrack... caches) {
        int findCount = 0;
        if (caches == null || caches.length <= 0) {
            if (trackIds != null && trackIds.length > 0) {
                caches = findTracks(trackIds);
            } else {
                return 0;
            }
        }
        // Set after id resolution, so the counter reflects the tracks actually found rather than
        // the ids requested.
        totalCount = caches.length;

        Album album = null;
        Track track = null;
        for (int i = 0; i < caches.length; i++) {

            // Called directly rather than through publishProgress, so the callback runs on this
            // worker thread and reaches the dialog only through the Handler.
            this.onProgressUpdate(i + 1);

            ITrack c = caches[i];
            String title = c.getTitle2();
            String albumName = c.getAlbum();
            String artistName = c.getArtist();
            String albumPath = c.getAlbumArtPath();

            // 既にアートが設定されていないか
            if (!MiscUtils.isEmpty(albumPath)) {
                if (albumPath.startsWith("http")) {
                    continue;
                } else {
                    // 画像ファイルならスキップ
                    MediaFileType fileType = MediaFile.getFileType(albumPath);
                    if (fileType != null && MediaFile.isImageFileType(fileType.fileType)) {
                        continue;
                    }
                }
            }
            boolean isUpdate = false;
            // The album lookup needs both artist and album to be non-blank. Images are tried from
            // the last index down, and the first non-empty URL wins: with three images, index 2 is
            // checked first, then 1, then 0.
            if (!MiscUtils.isBlank(artistName) && !MiscUtils.isBlank(albumName)) try {
                album = this.getAlbumInfo(artistName, albumName);
                if (album != null && album.getImages() != null && album.getImages().length > 0) {
                    for (int j = album.getImages().length - 1; j >= 0; j--) {
                        ImageUrl image = album.getImages()[j];
                        if (image.getUrl() != null && image.getUrl().length() > 0) {
                            c.setPath(image.getUrl());
                            updateAlbumArt(c);
                            findCount++;
                            isUpdate = true;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (WSError e) {
                errorCode = e.getCode();
                errorMessage = e.getMessage();
            }

            // The track lookup is tried only when the album lookup gave no art.
            if (!isUpdate && !MiscUtils.isBlank(title) && !MiscUtils.isBlank(artistName)) try {
                track = this.getTrackInfo(artistName, title, null);
                if (track != null && track.getImages() != null && track.getImages().length > 0) {
                    for (int j = track.getImages().length - 1; j >= 0; j--) {
                        ImageUrl image = track.getImages()[j];
                        if (image.getUrl() != null && image.getUrl().length() > 0) {
                            c.setPath(image.getUrl());
                            updateAlbumArt(c);
                            findCount++;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (WSError e) {
                errorCode = e.getCode();
                errorMessage = e.getMessage();
            }
        }
        return findCount;
    }

    /**
     * Resolves ids in order and drops any that find no row, so the result can be shorter than
     * trackIds or empty; an empty result makes searchAlbumArt return 0.
     */
    private ITrack[] findTracks(Integer[] trackIds) {
        List<MediaMetaInfo> tracks = new ArrayList<MediaMetaInfo>();
        for (int trackId : trackIds) {
            MediaMetaInfo t = findTrack(context, trackId);
            if (t != null) {
                tracks.add(t);
            }
        }
        return tracks.toArray(new ITrack[0]);
    }

    /**
     * Returns the first row of the play-order entry with this id, or null when the id is -1 or no
     * row matches; the cursor is closed in finally on every path.
     */
    private static MediaMetaInfo findTrack(Context context, long trackId) {
        LogUtil.debug(TAG, "findTrack");
        if (trackId == -1) {
            return null;
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    ContentUris.withAppendedId(PlayOrderContentProvider.playOrderUri, trackId), null, null, null, null);
            if (c.moveToNext()) {
                return new MediaMetaInfo(c);
            }
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Null arguments are left out of the query, and searchAlbumArt passes null for mbid. The
     * endpoint can be overridden by a system property. Returns null when the response is ok but
     * has no track element.
     */
    public Track getTrackInfo(String artist, String track, String mbid) throws IOException {
        Map<String, String> params = buildParams("track.getInfo");

        if (artist != null) {
            params.put("artist", artist);
        }
        if (track != null) {
            params.put("track", track);
        }
        if (mbid != null) {
            params.put("mbid", mbid);
        }
        return new Parser<Track>().parse(System.getProperty("standin.lastfm.url", "http://ws.audioscrobbler.com/2.0/"), params, "track", new TrackBuilder());
    }

    /**
     * Same request shape as getTrackInfo, with method album.getInfo; the result is built from the
     * album element.
     */
    public Album getAlbumInfo(String artist, String album) throws IOException {
        Map<String, String> params = buildParams("album.getInfo");
        if (artist != null) {
            params.put("artist", artist);
        }
        if (album != null) {
            params.put("album", album);
        }
        return new Parser<Album>().parse(System.getProperty("standin.lastfm.url", "http://ws.audioscrobbler.com/2.0/"), params, "album", new AlbumBuilder());
    }

    /**
     * Each call returns a new mutable map, so callers can add their own query parameters without
     * affecting other requests.
     */
    private Map<String, String> buildParams(final String method) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("method", method);
        map.put("api_key", "YOUR_LASTFM_API_KEY");
        return map;
    }

    /**
     * Fetches the URL built from params, parses the XML and returns the object built from the
     * rootTag element under lfm. An XML parse failure is rethrown as an IOException that keeps
     * only the message.
     */
    class Parser<T> {
        public T parse(String url, Map<String, String> params, String rootTag,
                XMLBuilder<? extends Object> builder) throws IOException {
            Object rc = null;
            String str = UrlUtil.buildUrl(url, params);
            Document dom;
            try {
                dom = XMLUtil.loadDocument(str);
            } catch (SAXException e) {
                throw new IOException(e.getMessage());
            }
            Node lfm = XMLUtil.findNode(dom, "lfm");
            // A missing lfm element or status attribute leaves status empty, which takes the error
            // branch.
            String status = "";
            if (lfm != null && lfm.getAttributes() != null
                    && lfm.getAttributes().getNamedItem("status") != null) {
                status = lfm.getAttributes().getNamedItem("status").getNodeValue();
            }
            // Any status containing ok counts as success. Otherwise a WSError is thrown when an
            // error element exists. Without an error element the method returns null, as it also
            // does when an ok response lacks rootTag.
            if (!status.contains("ok")) {
                Node error = XMLUtil.findNode(lfm, "error");
                if (error != null) {
                    WSError err = new WSErrorBuilder().buildError(params.get("method"), error);
                    throw err;
                }
            } else {
                Node tnode = XMLUtil.findNode(lfm, rootTag);
                if (tnode != null) {
                    rc = (T) builder.build(tnode);
                }
            }
            return (T) rc;
        }
    }
}
