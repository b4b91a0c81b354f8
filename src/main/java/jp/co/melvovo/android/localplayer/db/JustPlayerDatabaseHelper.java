/*
 * Creates and upgrades the SQLite database file that holds a single download table.
 */
package jp.co.melvovo.android.localplayer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JustPlayerDatabaseHelper extends SQLiteOpenHelper {
    public JustPlayerDatabaseHelper(Context context) {
        // Schema version 1; raising this number makes SQLiteOpenHelper call onUpgrade on the next
        // open.
        super(context, "justplayer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Downloads queued with the DownloadManager, read back by DownloadReceiver
        db.execSQL("CREATE TABLE IF NOT EXISTS download("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "download_id LONG,"
                + "media_id LONG,"
                + "local_uri TEXT," // path under the public Music folder
                + "remote_uri TEXT," // cache file the download is moved to
                + "type INTEGER," // 0: cache download
                + "status INTEGER"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no data: the table is dropped and rebuilt empty, so any queued download
        // rows are lost.
        db.execSQL("DROP TABLE IF EXISTS download");
        // The IF NOT EXISTS in onCreate lets the same statement serve both a fresh install and an
        // upgrade.
        onCreate(db);
    }
}
