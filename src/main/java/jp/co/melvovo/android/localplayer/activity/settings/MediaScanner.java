/*
 * Runs a one-off rescan off the main thread behind a spinner that cannot be cancelled:
 * onPreExecute shows it, doInBackground walks the external storage root recursively through
 * scanFolder, and onPostExecute dismisses it. scanFolder collects the insert operations of every
 * new audio file in one shared list. doInBackground then applies that list as a single batch and
 * posts an UpdateCacheEvent on the default bus. An AsyncTask runs only once, so each rescan needs
 * a new instance.
 */
package jp.co.melvovo.android.localplayer.activity.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.fragment.cachelist.UpdateCacheEvent;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * Walks the media folders of the storage and adds each audio file not yet in the media library
 * (the cache index, with its album and artist rows), then tells the lists to reload.
 */
public class MediaScanner extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = MediaScanner.class.getSimpleName();
    private Activity activity;
    private ProgressDialog progressDialog;
    private String encoding;
    private File appDir;

    public MediaScanner(Activity activity) {
        this.activity = activity;
        // The tag encoding is read once here and used for every file of this run.
        this.encoding = new Setting(activity).getDefaultEncodingValue();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.msg_doing));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // the app's own folder holds copies of streamed tracks, indexed under their stream uri
        appDir = Environments.getCacheDir(activity).getParentFile();
        // Every scanFolder level adds to this list, and nothing is written to the provider until
        // the whole tree has been walked.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        int count = scanFolder(Environment.getExternalStorageDirectory(), ops);
        try {
            // An empty batch is skipped. A failing batch is only logged: the event is still
            // posted, and the count is still returned, since it counts files scanned rather than
            // rows written.
            if (ops.size() > 0) {
                activity.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.playorder", ops);
            }
        } catch (Exception e) {
            LogUtil.errorWithException(TAG, "scan", e);
        }
        UpdateCacheEvent event = new UpdateCacheEvent();
        event.setNeedsRefresh(true);
        EventBus.getDefault().post(event);
        return count;
    }

    @Override
    protected void onPostExecute(Integer result) {
        LogUtil.debug(TAG, "scanned " + result);
        progressDialog.dismiss();
    }

    /**
     * Returns the number of new audio files under folder and adds their operations to ops. For
     * example, a folder holding an already indexed a.mp3, a new b.mp3 and cover.jpg gives 1.
     */
    private int scanFolder(File folder, ArrayList<ContentProviderOperation> ops) {
        int count = 0;
        File[] files = folder.listFiles();
        // listFiles gives null for a folder that cannot be read, which counts as empty.
        if (files == null) {
            return count;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Hidden folders are not entered, and neither is appDir, which doInBackground sets
                // before the walk starts. Hidden files are still scanned.
                if (!file.isHidden() && !file.equals(appDir)) {
                    count += scanFolder(file, ops);
                }
            } else {
                MediaFile.MediaFileType type = MediaFile.getFileType(file.getName());
                String uri = Uri.fromFile(file).toString();
                if (type != null && MediaFile.isAudioFileType(type.fileType)
                        && CacheIndexHelper.getCacheId(activity, uri) == -1) {
                    Cache cache = CacheIndexHelper.scanFileForCache(uri, file, encoding, null, ops);
                    if (cache != null) {
                        // Album and artist rows are written here at once, while the track's own
                        // row waits in ops for the batch.
                        CacheIndexHelper.insertAlbumAndArtistIfMissing(activity, cache);
                        count++;
                    }
                }
            }
        }
        return count;
    }
}
