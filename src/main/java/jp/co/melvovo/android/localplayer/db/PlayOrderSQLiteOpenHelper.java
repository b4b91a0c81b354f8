/*
 * Creates and upgrades the SQLite database behind the play order, which holds the play queue, the
 * cache index, lyrics, ratings, album and artist data, and Ampache copies. The constructor names
 * playorder.db at version 23, and onCreate makes every table with IF NOT EXISTS. onUpgrade drops
 * selected tables by old version and then calls onCreate, which creates the dropped or missing
 * tables and leaves the rest as they were.
 */
package jp.co.melvovo.android.localplayer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlayOrderSQLiteOpenHelper extends SQLiteOpenHelper {
    public PlayOrderSQLiteOpenHelper(Context context) {
        // An existing database below version 23 goes through onUpgrade when opened; a database
        // created fresh goes through onCreate only.
        super(context, "playorder.db", null, 23);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // f_state defaults to 0 and the insert in PlayOrderHelper does not set it, so new queue
        // rows start in state 0, which getCurrentTrack uses as its fallback. f_index and
        // f_play_index both start equal to the insert position.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_playorder("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_index INTEGER,"
                + "f_play_index INTEGER," 
                + "f_state INTEGER DEFAULT 0,"
                + "f_uri TEXT,"
                + "f_mime TEXT,"
                + "f_title TEXT,"
                + "f_artist TEXT,"
                + "f_album TEXT,"
                + "f_albumart TEXT,"
                + "f_position LONG,"
                + "f_duration LONG,"
                + "f_control INTEGER);");
        // Cache-index entries are matched by f_uri in the helper; nothing in this schema makes
        // f_uri unique, so duplicate uris are allowed.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_cacheindex("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_uri TEXT,"
                + "f_title TEXT,"
                + "f_artist TEXT,"
                + "f_album TEXT,"
                + "f_genres TEXT,"
                + "f_mime TEXT,"
                + "f_track INTEGER,"
                + "f_albumart TEXT,"
                + "f_duration LONG,"
                + "f_filepath TEXT,"
                + "f_filesize LONG,"
                + "f_storage TEXT,"
                + "f_bitrate TEXT,"
                + "f_sort_group TEXT,"
                + "f_filetype TEXT,"
                + "f_modified LONG);");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_lyrics("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_uri TEXT,"
                + "f_lyrics TEXT);");
        // Ratings are keyed by f_rating_uri, and the counts and rating default to 0 and can never
        // be NULL. An insert that sets only the uri and the rating therefore leaves both counts at
        // 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_rating("
                + "f_rating_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_rating_uri TEXT,"
                + "f_play_count INTEGER NOT NULL DEFAULT 0,"
                + "f_skip_count INTEGER NOT NULL DEFAULT 0,"
                + "f_rating FLOAT NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_album("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_album TEXT,"
                + "f_artist TEXT,"
                + "f_tracks INTEGER,"
                + "f_album_art TEXT,"
                + "f_modified LONG);");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_artist("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_artist TEXT,"
                + "f_tracks INTEGER,"
                + "f_artist_art TEXT,"
                + "f_modified LONG);");
        
        // The album and artist rating tables name their column f_db_id, unlike the f_dbid column
        // of the Ampache tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_album_rating("
                + "f_rating_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_db_id TEXT,"
                + "f_rating_album TEXT,"
                + "f_rating_artist TEXT,"
                + "f_rating FLOAT NOT NULL DEFAULT 0);");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_artist_rating("
                + "f_rating_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_db_id TEXT,"
                + "f_rating_artist TEXT,"
                + "f_rating FLOAT NOT NULL DEFAULT 0);");

        // Each Ampache table is looked up by f_id together with f_dbid; the schema adds no unique
        // constraint, so the helper's find-before-insert is what keeps one row per pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_ampache_album("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_dbid TEXT,"
                + "f_name TEXT,"
                + "f_id LONG,"
                + "f_artist TEXT,"
                + "f_artist_id LONG,"
                + "f_tracks INTEGER,"
                + "f_art TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_ampache_artist("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_dbid TEXT,"
                + "f_name TEXT,"
                + "f_id LONG,"
                + "f_albums INTEGER,"
                + "f_songs INTEGER,"
                + "f_art TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS tb_ampache_song("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "f_dbid TEXT,"
                + "f_uri TEXT,"
                + "f_name TEXT,"
                + "f_id LONG,"
                + "f_album TEXT,"
                + "f_album_id LONG,"
                + "f_artist TEXT,"
                + "f_artist_id LONG,"
                + "f_track INTEGER,"
                + "f_duration LONG,"
                + "f_art TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions 14 and later are migrated step by step; anything older drops the queue, cache
		// index and lyrics tables and starts them empty. The checks are independent ifs, so one
		// old version can hit several: from 14 the column is added, tb_rating is dropped and five
		// more tables are dropped. From 20, only those five go and tb_rating survives.
		if (oldVersion >= 14) {
			if(oldVersion == 14) {
				// Only version 14 exactly gets the f_filesize column added here.
				db.execSQL("ALTER TABLE tb_cacheindex ADD f_filesize INTEGER");
			}
			if(oldVersion <= 19) {
				// For versions 14 to 19, dropping tb_rating discards the stored ratings and
				// counts; onCreate then makes the table again, empty.
				db.execSQL("DROP TABLE IF EXISTS tb_rating");
			}
			if(oldVersion <= 22) {
				db.execSQL("DROP TABLE IF EXISTS tb_album_rating");
				db.execSQL("DROP TABLE IF EXISTS tb_artist_rating");
				db.execSQL("DROP TABLE IF EXISTS tb_ampache_album");
				db.execSQL("DROP TABLE IF EXISTS tb_ampache_artist");
				db.execSQL("DROP TABLE IF EXISTS tb_ampache_song");
			}
		} else {
			// Below 14, only these three tables are dropped; the rating, album, artist and Ampache
			// tables are kept if present and created if missing.
			db.execSQL("DROP TABLE IF EXISTS tb_playorder");
			db.execSQL("DROP TABLE IF EXISTS tb_cacheindex");
			db.execSQL("DROP TABLE IF EXISTS tb_lyrics");
		}
        // Runs after every upgrade path to recreate whatever was dropped; tables that still exist
        // are untouched because of IF NOT EXISTS.
        onCreate(db);
    }
}
