/*
 * Listens for the download manager's completion broadcast and passes the finished download's id to
 * a nested service. The service looks the id up in the app's download table. For rows of type 0,
 * it moves the downloaded file from the public Music folder to the path stored in remote_uri. Only
 * when that move succeeds is the download manager's own record of the download removed. Database
 * handles opened along the way are closed in a finally block, and the service stops itself after
 * each start request.
 */
package jp.co.melvovo.android.localplayer.provider;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

import jp.co.melvovo.android.localplayer.db.JustPlayerDatabaseHelper;
import jp.co.melvovo.android.localplayer.util.FileUtils;
import jp.co.melvovo.android.localplayer.util.Logger;

public class DownloadReceiver extends BroadcastReceiver {

    /* (非 Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("DownloadReceiver.onReceive:"+intent.getAction());
        // Only the completion action is handled, and any other action is ignored.
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // A value of -1 means the id extra is absent, and no service is started for it.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Logger.d("download id="+id);
            
            if (id != -1) {
                Intent service = new Intent(context,MyDownloadService.class);
                // The id goes under the same extra key that the service reads back in onStart.
                service.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                context.startService(service);
            }
        }
    }

    /**
     *ダウンロード完了時の処理を行います
     */
    public static class MyDownloadService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            if (intent != null) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != -1) {
                    try {
                        // An IOException from the file move is swallowed here, so the service
                        // still reaches stopSelf.
                        downloadComplete(id);
                    } catch (IOException e) {
                    }
                }
            }
            // stopSelf(startId) stops the service only if no newer start request has arrived, so
            // overlapping completions each get processed.
            stopSelf(startId);
        }

        private void downloadComplete(long id) throws IOException {
            // This is set only by a successful move, and finally reads it to decide whether to
            // remove the download manager record.
            boolean needRemove = false;
            JustPlayerDatabaseHelper helper = null;
            SQLiteDatabase db = null;
            Cursor cur = null;
            try {
                helper = new JustPlayerDatabaseHelper(this);
               
                db = helper.getReadableDatabase();
                // Only the first row matching this download id is used.
                cur = db.query("download", null, "download_id = ?", new String[]{
                        Long.toString(id)
                }, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    long media_id = cur.getLong(cur.getColumnIndex("media_id"));
                    // local_uri is resolved relative to the public Music folder, while remote_uri
                    // is used as the full destination path.
                    String local_file = cur.getString(cur.getColumnIndex("local_uri"));
                    String cache_file = cur.getString(cur.getColumnIndex("remote_uri"));
                    int type = cur.getInt(cur.getColumnIndex("type"));
                    int status = cur.getInt(cur.getColumnIndex("status"));
                    // Only type 0 rows are moved; for other types, the file and the download
                    // record stay in place.
                    if (type == 0) {
                        // キャッシュダウンロード時はファイルを適切なフォルダに移動する。
                        needRemove = createCacheFile(media_id, local_file, cache_file, type, status);
                    }
                }

            } finally {
                // This runs even if the query or the move threw, but needRemove is then still
                // false.
                if(needRemove){
                    // DownloadManagerのダウンロード管理データを削除する。
                    Logger.d("needRemove="+id);
                    DownloadManager downLoadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    downLoadManager.remove(id);
                }
                if (cur != null) {
                    cur.close();
                }
                if (db != null) {
                    db.close();
                }
                if (helper != null) {
                    helper.close();
                }
            }
        }

        /**
         *キャッシュファイルとしてMusicフォルダからファイルを移動する。
         */
        public boolean createCacheFile(long media_id, String local_file, 
                String cache_file, int type, int status) throws IOException {
            // Creates the Music folder if it is absent; the mkdirs result is only logged.
            File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            if(!pathExternalPublicDir.exists()){
                boolean dirsCreated = pathExternalPublicDir.mkdirs();
                Logger.d("pathExternalPublicDir="+pathExternalPublicDir.getPath()+" mkdirs="+dirsCreated);
            }
            File localFile = new File(pathExternalPublicDir , local_file);
            File cacheFile = new File(cache_file);
            
            Logger.d("localFile="+localFile.getPath()+" exists="+localFile.exists());
            Logger.d("cacheFile="+cacheFile.getPath()+" exists="+cacheFile.exists());
            
            boolean success = false;
            try {
                // The move happens only when the source exists and the destination does not; an
                // existing destination is left untouched and false is returned, so the download
                // record is kept.
                if(localFile.exists()){
                    if(!cacheFile.exists()){
                        File cacheDir = cacheFile.getParentFile();
                        if (cacheDir != null) {
                            cacheDir.mkdirs();
                        }
                        // The file is copied and then the source is deleted; if the copy throws,
                        // the source stays and success remains false.
                        FileUtils.copyFile(localFile, cacheFile);
                        localFile.delete();
                        success = true;
                    }
                }
            } catch (Throwable e) {
                throw e;
            }
            return success;
        } 

    }

}
