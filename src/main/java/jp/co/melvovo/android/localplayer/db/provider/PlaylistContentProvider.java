/*
 * Exposes the playlist database to other components through ContentResolver URIs for three tables:
 * tb_playlist, tb_playlist_item and tb_bookmark. Each operation matches the URI against the
 * patterns registered in onCreate and picks the table. A URI that ends in a number limits the
 * statement to that _id. All reads and writes go through one lazily created
 * PlaylistSQLiteOpenHelper, so applyBatch can wrap the individual insert, update and delete calls
 * in one transaction on the same writable database.
 */
package jp.co.melvovo.android.localplayer.db.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;

import jp.co.melvovo.android.localplayer.db.PlaylistSQLiteOpenHelper;

/**
 * プレイリスト用コンテンツプロバイダ.
 */
public class PlaylistContentProvider extends ContentProvider {
	/**
	 * The authority of these URIs equals BASE_PATH, and their last segment is the table name
	 * registered in onCreate, so insert can append a new row id to them directly.
	 */
	public static final Uri playlistItemUri = Uri
			.parse("content://jp.co.melvovo.android.localplayer.playlist/tb_playlist_item");
	public static final Uri playlistUri = Uri
			.parse("content://jp.co.melvovo.android.localplayer.playlist/tb_playlist");
	public static final Uri bookmarkUri = Uri
			.parse("content://jp.co.melvovo.android.localplayer.playlist/tb_bookmark");

	/**
	 * Used as the matcher's authority rather than as a path, so it must stay identical to the
	 * authority in the three public URIs or none of them will match.
	 */
	private static final String BASE_PATH = "jp.co.melvovo.android.localplayer.playlist";
	/**
	 * Match codes come in pairs per table: an even code for the whole table and the next odd code
	 * for a single row.
	 */
	private static final int PLAYLIST_ITEM = 0;
	private static final int PLAYLIST_ITEM_ID = 1;
	private static final int PLAYLIST_LIST = 2;
	private static final int PLAYLIST_LIST_ID = 3;
	private static final int BOOKMARK_LIST = 4;
	private static final int BOOKMARK_LIST_ID = 5;
	private PlaylistSQLiteOpenHelper dbHelper = null;
	private UriMatcher uriMatcher = null;

	@Override
	public boolean onCreate() {
		// With NO_MATCH, unregistered URIs match as -1, which no case handles. The '#' patterns
		// accept only digits, so tb_bookmark/5 gives BOOKMARK_LIST_ID while tb_bookmark/abc
		// matches nothing.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(BASE_PATH, "tb_playlist_item", PLAYLIST_ITEM);
		uriMatcher.addURI(BASE_PATH, "tb_playlist_item/#", PLAYLIST_ITEM_ID);
		uriMatcher.addURI(BASE_PATH, "tb_playlist", PLAYLIST_LIST);
		uriMatcher.addURI(BASE_PATH, "tb_playlist/#", PLAYLIST_LIST_ID);
		uriMatcher.addURI(BASE_PATH, "tb_bookmark", BOOKMARK_LIST);
		uriMatcher.addURI(BASE_PATH, "tb_bookmark/#", BOOKMARK_LIST_ID);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// The query signature has no group-by or having arguments, so they are read from URI query
		// parameters and stay null when absent.
		String groupBy = null;
		if (uri.getQueryParameter("groupBy") != null) {
			groupBy = uri.getQueryParameter("groupBy");
		}

		String having = null;
		if (uri.getQueryParameter("having") != null) {
			having = uri.getQueryParameter("having");
		}

		// Only the presence of a notify parameter matters; its value is never read.
		boolean isnotify = false;
		if (uri.getQueryParameter("notify") != null) {
			isnotify = true;
		}

		switch (uriMatcher.match(uri)) {
		case PLAYLIST_LIST:
			qb.setTables("tb_playlist");
			break;
		case PLAYLIST_LIST_ID:
			qb.setTables("tb_playlist");
			// The segment is all digits because of the '#' pattern. SQLiteQueryBuilder ANDs this
			// clause with the caller's selection, so tb_playlist/12 returns row 12 only if it also
			// passes that selection.
			qb.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case BOOKMARK_LIST:
			qb.setTables("tb_bookmark");
			break;
		case BOOKMARK_LIST_ID:
			qb.setTables("tb_bookmark");
			qb.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		case PLAYLIST_ITEM:
			qb.setTables("tb_playlist_item");
			break;
		case PLAYLIST_ITEM_ID:
			qb.setTables("tb_playlist_item");
			qb.appendWhere("_id=" + uri.getLastPathSegment());
			break;
		default:
			// Only query rejects an unknown URI; delete, update and insert fall through and return
			// 0 or null.
			throw new IllegalArgumentException("Unknown URI");
		}

		Cursor cursor = qb.query(getDatabaseHelper().getReadableDatabase(),
				projection, selection, selectionArgs, groupBy, having,
				sortOrder);

		if (isnotify) {
			// Observers of the cursor are told of notifyChange calls on this URI; the write
			// methods here do not call notifyChange themselves.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the deleted row count, 0 for an unmatched URI. Whole-table URIs pass the
		// caller's selection through, and SQLite deletes every row when that selection is null.
		int result = 0;
		switch (uriMatcher.match(uri)) {
		case PLAYLIST_LIST:
			result = getDatabaseHelper().getWritableDatabase().delete(
					"tb_playlist", selection,
					selectionArgs);
			break;
		case PLAYLIST_LIST_ID:
			// Row URIs ignore the caller's selection and bind the parsed id instead; for example,
			// tb_playlist/12 deletes where _id = '12'.
			long id1 = ContentUris.parseId(uri);
			result = getDatabaseHelper().getWritableDatabase().delete(
					"tb_playlist",
					BaseColumns._ID + " = ?", new String[] { String.valueOf(id1) });
			break;
		case BOOKMARK_LIST:
			result = getDatabaseHelper().getWritableDatabase().delete(
					"tb_bookmark", selection,
					selectionArgs);
			break;
		case BOOKMARK_LIST_ID:
			long id2 = ContentUris.parseId(uri);
			result = getDatabaseHelper().getWritableDatabase().delete(
					"tb_bookmark",
					BaseColumns._ID + " = ?", new String[] { String.valueOf(id2) });
			break;
		case PLAYLIST_ITEM:
			result = getDatabaseHelper().getWritableDatabase().delete(
					"tb_playlist_item", selection,
					selectionArgs);
			break;
		case PLAYLIST_ITEM_ID:
			long id3 = ContentUris.parseId(uri);
			result = getDatabaseHelper().getWritableDatabase().delete(
					"tb_playlist_item",
					BaseColumns._ID + " = ?", new String[] { String.valueOf(id3) });
			break;
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only whole-table URIs insert; a row URI or unknown URI returns null and writes nothing.
		Uri result = null;
		switch (uriMatcher.match(uri)) {
		case PLAYLIST_LIST: {
			long id = getDatabaseHelper().getWritableDatabase().insert(
					"tb_playlist", null, values);
			// The new rowid is appended to the public URI, so row 7 gives .../tb_playlist/7.
			// SQLiteDatabase.insert reports a failure as -1, which is appended the same way.
			result = ContentUris.withAppendedId(playlistUri, id);
			break;
		}
		case BOOKMARK_LIST: {
			long id = getDatabaseHelper().getWritableDatabase().insert(
					"tb_bookmark", null, values);
			result = ContentUris.withAppendedId(bookmarkUri, id);
			break;
		}
		case PLAYLIST_ITEM: {
			long id = getDatabaseHelper().getWritableDatabase().insert(
					"tb_playlist_item", null, values);
			result = ContentUris.withAppendedId(playlistItemUri, id);
			break;
		}
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Same rules as delete: table URIs use the caller's selection, row URIs bind the parsed
		// _id, and the result is the changed row count.
		int result = 0;
		switch (uriMatcher.match(uri)) {
		case PLAYLIST_LIST:
			result = getDatabaseHelper().getWritableDatabase().update(
					"tb_playlist", values, selection,
					selectionArgs);
			break;
		case PLAYLIST_LIST_ID:
			long id = ContentUris.parseId(uri);
			result = getDatabaseHelper().getWritableDatabase().update(
					"tb_playlist", values,
					BaseColumns._ID + " = ?", new String[] { String.valueOf(id) });
			break;
		case BOOKMARK_LIST:
			result = getDatabaseHelper().getWritableDatabase().update(
					"tb_bookmark", values, selection,
					selectionArgs);
			break;
		case BOOKMARK_LIST_ID:
			long id2 = ContentUris.parseId(uri);
			result = getDatabaseHelper().getWritableDatabase().update(
					"tb_bookmark", values,
					BaseColumns._ID + " = ?", new String[] { String.valueOf(id2) });
			break;

		case PLAYLIST_ITEM:
			result = getDatabaseHelper().getWritableDatabase().update(
					"tb_playlist_item", values,
					selection, selectionArgs);
			break;
		case PLAYLIST_ITEM_ID:
			long id3 = ContentUris.parseId(uri);
			result = getDatabaseHelper().getWritableDatabase().update(
					"tb_playlist_item", values,
					BaseColumns._ID + " = ?", new String[] { String.valueOf(id3) });
			break;
		}
		return result;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
		try {
			db.beginTransaction();
			// super.applyBatch calls this provider's insert, update and delete once per operation.
			// Each of them takes the writable database from the same helper, so they all run
			// inside this transaction. If any operation throws, setTransactionSuccessful is
			// skipped and endTransaction rolls back every change.
			ContentProviderResult[] result = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Created on first call and kept for the provider's life, so every method shares one helper
	 * and its open database.
	 */
	private SQLiteOpenHelper getDatabaseHelper() {
		if (dbHelper == null) {
			dbHelper = new PlaylistSQLiteOpenHelper(getContext());
		}
		return dbHelper;
	}
}
