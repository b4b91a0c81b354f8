/*
 * Creates the SQLite file playlist.db at schema version 10, with tables for playlist items,
 * playlists and bookmarks. On a version upgrade it drops these tables and tb_playorder, then
 * rebuilds only the first three. Stored playlists and bookmarks are discarded by any upgrade.
 */
package jp.co.melvovo.android.localplayer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlaylistSQLiteOpenHelper extends SQLiteOpenHelper {
    public PlaylistSQLiteOpenHelper(Context context) {
        // Raising the version number past 10 makes existing databases run onUpgrade, which wipes
        // all data.
        super(context, "playlist.db", null, 10);
    }

    /**
     * IF NOT EXISTS lets onUpgrade call this after dropping tables without failing on any table
     * that is still there. Columns typed LONG get NUMERIC affinity in SQLite, so numeric strings
     * written by PlaylistHelper are stored as numbers.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // プレイリストのアイテム
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_playlist_item("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_index INTEGER," // 順番
                + "f_uri TEXT," // URI
                + "f_mime TEXT," // MIMEタイプ
                + "f_title TEXT," // Title
                + "f_artist TEXT," // アーティスト
                + "f_album TEXT," // アルバム
                + "f_albumart TEXT," // アルバムアート
                + "f_position LONG," // 再生位置
                + "f_duration LONG," // 再生時間
                + "f_control INTEGER,"
                + "f_playlist_id LONG" // プレイリストID
                + ");");
        // Items point to a playlist by f_playlist_id with no foreign key, so removing a playlist
        // row does not remove its items at the schema level.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_playlist("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_title TEXT," // 名前
                + "f_description TEXT," // 説明
                + "f_count INTEGER," // 曲数
                + "f_created LONG," // 作成日時
                + "f_modified LONG" // 更新日時
                + ");");
        // 再生時点情報
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_bookmark("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_uri TEXT," // URI
                + "f_title TEXT," // Title
                + "f_orig_title TEXT," // OrigTitle
                + "f_artist TEXT," // アーティスト
                + "f_album TEXT," // アルバム
                + "f_albumart TEXT," // アルバムアート
                + "f_mime TEXT," // MIMEタイプ
                + "f_position LONG," // 現在位置
                + "f_duration LONG" // アイテムの時間の総長
                + ");");
    }

    /**
     * oldVersion and newVersion are ignored: every upgrade drops and recreates the tables the same
     * way.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tb_playorder");
        db.execSQL("DROP TABLE IF EXISTS tb_playlist_item");
        db.execSQL("DROP TABLE IF EXISTS tb_playlist");
        db.execSQL("DROP TABLE IF EXISTS tb_bookmark");
        onCreate(db);
    }
}
