/*
 * Loads Ampache server listings on a background thread and reports to a Handler: 1100 when work
 * starts, 1102 with each SearchResult, 1103 with an exception and 1101 when done, none of them
 * posted once cancel() has been called. run() picks a loader from the saved category mode or, for
 * a drill-down, from the parent item's type. It calls that loader repeatedly; each call fetches
 * one page and returns whether another page is wanted. Artist and album lists with no "since"
 * date, and all album or artist songs, are upserted into the play-order content provider and
 * re-read from there for display. Other listings build up in memory.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.bean.SectionItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.PlayOrderHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpachePlaylist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheTag;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheVideo;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class AmpacheLoader implements Runnable{
	private final static String tag = AmpacheLoader.class.getSimpleName();
	private Context context;
	private AmpacheService service;
	private RecyclerItem parentItem;
	/**
	 * User-entered date in the device's locale date format, sent to the server as it stands
	 * alongside sinceUtc.
	 */
	private String since;
	private int pageSize;
	/**
	 * since converted to UTC as yyyy-MM-ddTHH:mm plus a numeric zone offset such as +0000; stays
	 * null when since is empty or does not parse.
	 */
	private String sinceUtc;
	/**
	 * Cap on in-memory items, or on cached rows for artists and albums, beyond which no further
	 * page is requested; album, artist and playlist song lists do not check it.
	 */
	private int limit = 5000;
	/**
	 * Set by cancel(); row loops stop at their next check, and sendResult, the error paths and the
	 * final 1101 post nothing afterwards.
	 */
	private boolean cancelled = false;
	/** Songs of an album or artist received from the server in this run; the next page's offset. */
	private int fetched = 0;
	private Setting setting;
	private Handler handler;

	/**
	 * pageSize is both the row count each request asks for and the threshold that marks a page as
	 * full.
	 */
	public AmpacheLoader(Context context, Handler handler, AmpacheService service,
			RecyclerItem parentItem, String since, int pageSize) {
		this.context = context;
		this.service = service;
		this.parentItem = parentItem;
		this.since = since;
		this.sinceUtc = null;
		this.pageSize = pageSize;
		this.handler = handler;
		this.setting = new Setting(this.context);

		// Parses with the locale's date format, then reformats in UTC; for example, local midnight
		// in a +09:00 zone becomes 15:00 of the previous day with +0000.
		if(since != null && since.length() > 0){
			DateFormat df = android.text.format.DateFormat.getDateFormat(context);
			try {
				Date tmp = df.parse(since);
				TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
				sdf.setTimeZone(timeZoneUTC);
				this.sinceUtc = sdf.format(tmp);
			} catch (ParseException e) {
				e.printStackTrace();
				this.since = since;
			}
		}
	}

	/**
	 * The in-memory loaders pass the same SearchResult after every page, so each 1102 carries the
	 * whole list gathered so far.
	 */
	public void sendResult(SearchResult result){
		if(!cancelled){
			Message msg = handler.obtainMessage(1102, result);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void run() {
		LogUtil.debug(tag, "loadInBackground");
		SearchResult result;
		if(!cancelled){
			// The matching 1101 comes from the finally block, so it is sent even if a loader
			// throws something it does not catch, unless cancelled.
			handler.sendEmptyMessage(1100);
			try {
				boolean loop = true;
				result = new SearchResult();
				// result and indexMap live across all pages of one run, so offsets and section
				// counts carry on from the previous page.
				HashMap<String, SectionItem> indexMap = new HashMap();
				if(parentItem == null){
					// Modes 0 to 4 select albums, artists, playlists, songs and videos.
					int type = setting.getAmpacheCategoryMode();
					while (loop && !cancelled) {
						if (type == 0) {
							loop = loadAlbums(result, indexMap);
						} else if (type == 1) {
							loop = loadArtists(result, indexMap);
						} else if (type == 2) {
							loop = loadPlaylists(result, indexMap);
						} else if (type == 3) {
							loop = loadSongs(result, indexMap);
						} else if (type == 4) {
							loop = loadVideos(result, indexMap);
						}
					}
				}else{
					// Album and artist songs go through the local cache, playlist songs stay in
					// memory, and a tag loads nothing.
					while (loop && !cancelled) {
						if (parentItem.getItem() instanceof AmpacheAlbum) {
							loop = loadAlbumSongs();
						} else if (parentItem.getItem() instanceof AmpacheArtist) {
							loop = loadArtistSongs();
						} else if (parentItem.getItem() instanceof AmpachePlaylist) {
							loop = loadPlaylistSongs(result, indexMap);
						} else if (parentItem.getItem() instanceof AmpacheTag) {
							loop = false;
						}
					}
				}
			} finally {
				if (!cancelled) {
					handler.sendEmptyMessage(1101);
				}
			}
		}
	}

	/**
	 * Only sets the flag; a request already in flight still finishes, but its posts are
	 * suppressed.
	 */
	public void cancel() {
		this.cancelled = true;
	}

	private boolean loadArtists(SearchResult result, HashMap<String, SectionItem> indexMap) {
		boolean loop = false;
		// without any "since" date the list is kept in the local database
		boolean useCache = MiscUtils.isEmpty(sinceUtc) && MiscUtils.isEmpty(since);
		// In cache mode the next server page starts after the rows already stored for this server;
		// otherwise it starts after the items gathered so far in this run.
		int offset;
		if (useCache) {
			offset = PlayOrderHelper.countRows(context, 
					PlayOrderContentProvider.ampacheArtistUri, 
					"f_dbid = ? ", 
					new String[] { service.getServerUrl() });
			// Shows what is already cached before the network round trip.
			if (offset > 0) {
				cacheArtists();
			}
		} else {
			offset = result.items.size();
		}
		LogUtil.debug(tag, "artist count="+offset);
		try {
			AmpacheService.AmpacheHandler task = service.request(
					"artists", since, sinceUtc, offset, pageSize);
			// A null task ends paging quietly, with no error message, since loop starts false.
			if (task != null) {
				List list = task.items;
				loop = list.size() >= pageSize;
				ArrayList<ContentProviderOperation> listOperations = new ArrayList<ContentProviderOperation>();
				for (int i = 0; i < list.size(); i++) {
					AmpacheArtist item = (AmpacheArtist) list.get(i);
					if (!useCache) {
						RecyclerItem litem = new RecyclerItem(item);
						result.items.add(litem);
						String id2 = context.getString(R.string.index_cloud_artists);
						// The section key is one fixed label, so only the first item of the run
						// opens a section and later items raise its count.
						if (addSection(indexMap, id2, offset + i)) {
							IndexInfo extra = new IndexInfo(id2);
							RecyclerItem lextra = new RecyclerItem(extra);
							result.extras.add(lextra);
						}
						result.extras.add(litem);
					} else {
						PlayOrderHelper.upsertArtist(context, listOperations,
								service.getServerUrl(), item);
					}
				}
				if (!useCache) {
					sendResult(result);
					// A short page means the server has no more; with pageSize 100, a page of 37
					// items ends the loop.
					loop = list.size() >= pageSize
							&& result.items.size() < limit;
				} else {
					if(listOperations.size()>0){
						// Writes the upserts in one batch, then re-reads and posts the whole
						// cached list, so the display stays sorted by name rather than by arrival.
						context.getContentResolver().applyBatch(
							"jp.co.melvovo.android.localplayer.playorder", listOperations);
					}
					int size = cacheArtists();
					// With pageSize 100 and 300 stored rows, a full page of new artists makes the
					// next call start at 400; paging stops once 5000 rows are cached.
					loop = list.size() >= pageSize
							&& size < limit;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			loop = false;
			if(!cancelled){
				handler.sendMessage(handler.obtainMessage(1103, e));
			}
		}
		return loop;
	}

	/**
	 * Uses the same paging and caching scheme as loadArtists, applied to albums.
	 */
	private boolean loadAlbums(SearchResult result, HashMap<String, SectionItem> indexMap) {
		boolean loop = false;
		// without any "since" date the list is kept in the local database
		boolean useCache = MiscUtils.isEmpty(sinceUtc) && MiscUtils.isEmpty(since);
		int offset;
		if (useCache) {
			offset = PlayOrderHelper.countRows(context, 
				PlayOrderContentProvider.ampacheAlbumUri, 
				"f_dbid = ? ", new String[] { service.getServerUrl() });
			if (offset > 0) {
				cacheAlbums();
			}
		} else {
			offset = result.items.size();
		}
		LogUtil.debug(tag, "album count="+offset);
		try {
			AmpacheService.AmpacheHandler task = service.request(
					"albums", since, sinceUtc, offset, pageSize);
			if (task != null) {
				List list = task.items;
				loop = list.size() >= pageSize;
				ArrayList<ContentProviderOperation> listOperations = new ArrayList<ContentProviderOperation>();
				for (int i = 0; i < list.size(); i++) {
					AmpacheObject item = (AmpacheObject) list.get(i);
					AmpacheAlbum album = (AmpacheAlbum) item;
					album.year = StreamCacheClient.ampacheKey+"://"+service.getServerUrl()+"/"+item.id;
					if (!useCache) {
						RecyclerItem litem = new RecyclerItem(album);
						result.items.add(litem);
						String id2 = context.getString(R.string.index_cloud_albums);
						if (addSection(indexMap, id2, offset + i)) {
							IndexInfo extra = new IndexInfo(id2);
							RecyclerItem lextra = new RecyclerItem(extra);
							result.extras.add(lextra);
						}
						result.extras.add(litem);
					} else {
						PlayOrderHelper.upsertAlbum(context, listOperations,
								service.getServerUrl(), album);
					}
					// Stopping midway still writes or posts the items handled so far.
					if(cancelled){
						break;
					}
				}
				if (!useCache) {
					sendResult(result);
					loop = list.size() >= pageSize
							&& result.items.size() < limit;
				} else {
					if(listOperations.size()>0){
						context.getContentResolver().applyBatch(
								"jp.co.melvovo.android.localplayer.playorder", listOperations);
					}
					// Unlike artists, cached albums are ordered and sectioned by artist name.
					int size = cacheAlbums();
					loop = list.size() >= pageSize
							&& size < limit;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			loop = false;
			if(!cancelled){
				handler.sendMessage(handler.obtainMessage(1103, e));
			}
		}
		return loop;
	}

	/**
	 * Pages playlists into the shared result only, with no local cache; this request overload
	 * takes since but not sinceUtc.
	 */
	private boolean loadPlaylists(SearchResult result, HashMap<String, SectionItem> indexMap) {
		LogUtil.debug(tag, "playlist");
		int offset = result.items.size();
		boolean loop = false;
		try {
			AmpacheService.AmpacheHandler task = service.request(
					"playlists", since, offset, pageSize);
			if (task != null) {
				List list = task.items;
				for (int i = 0; i < list.size(); i++) {
					AmpachePlaylist item = (AmpachePlaylist) list.get(i);
					RecyclerItem litem = new RecyclerItem(item);
					result.items.add(litem);
					String id2 = context.getString(R.string.index_cloud_playlists);
					if(addSection(indexMap, id2, offset+i)){
						IndexInfo extra = new IndexInfo(id2);
						RecyclerItem lextra = new RecyclerItem(extra);
						result.extras.add(lextra);
					}
					result.extras.add(litem);
					if(cancelled){
						break;
					}
				}
				sendResult(result);
				loop = list.size() >= pageSize
						&& result.items.size() < limit;
			}
		} catch (Exception e) {
			e.printStackTrace();
			loop = false;
			if(!cancelled){
				handler.sendMessage(handler.obtainMessage(1103, e));
			}
		}
		return loop;
	}

	/**
	 * Pages all songs into memory, giving each one a stream URL and an album key built from the
	 * server URL.
	 */
	private boolean loadSongs(SearchResult result, HashMap<String, SectionItem> indexMap) {
		LogUtil.debug(tag, "songs");
		boolean loop = false;
		int offset = result.items.size();
		try {
			AmpacheService.AmpacheHandler task = service.request(
					"songs", since, sinceUtc, offset, pageSize);
			if (task != null) {
				List list = task.items;
				for (int i = 0; i < list.size(); i++) {
					AmpacheSong item = (AmpacheSong) list.get(i);
					item.setStreamUrl(StreamCacheClient.ampacheKey+"://"+service.getServerUrl()+"/"+item.id);
					// albumName is replaced with a key built from the song's thumbnailUrl.
					item.albumName = StreamCacheClient.ampacheKey+"://"+service.getServerUrl()+"/"+
					item.thumbnailUrl;
					// Copies the server's rating into the local cache index, keyed by
					// item.getPath().
					CacheIndexHelper.setRatingByUri(context, item.getPath(), item.rating);
					RecyclerItem litem = new RecyclerItem(item);
					result.items.add(litem);
					String id2 = context.getString(R.string.index_cloud_songs);
					if(addSection(indexMap, id2, offset+i)){
						IndexInfo extra = new IndexInfo(id2);
						RecyclerItem lextra = new RecyclerItem(extra);
						result.extras.add(lextra);
					}
					result.extras.add(litem);
					if(cancelled){
						break;
					}
				}
				sendResult(result);
				loop = list.size() >= pageSize
						&& result.items.size() < limit;
			}
		} catch (Exception e) {
			e.printStackTrace();
			loop = false;
			if(!cancelled){
				handler.sendMessage(handler.obtainMessage(1103, e));
			}
		}
		return loop;
	}

	/**
	 * Pages videos the same way as playlists: memory only, without sinceUtc.
	 */
	private boolean loadVideos(SearchResult result, HashMap<String, SectionItem> indexMap) {
		boolean loop = false;
		LogUtil.debug(tag, "video");
		int offset = result.items.size();
		try {
			AmpacheService.AmpacheHandler task = service.request(
					"videos", since, offset, pageSize);
			if (task != null) {
				List list = task.items;
				for (int i = 0; i < list.size(); i++) {
					AmpacheVideo item = (AmpacheVideo) list.get(i);
					RecyclerItem litem = new RecyclerItem(item);
					result.items.add(litem);
					String id2 = context.getString(R.string.index_cloud_video);
					if(addSection(indexMap, id2, offset+i)){
						IndexInfo extra = new IndexInfo(id2);
						RecyclerItem lextra = new RecyclerItem(extra);
						result.extras.add(lextra);
					}
					result.extras.add(litem);
					if(cancelled){
						break;
					}
				}
				sendResult(result);
				loop = list.size() >= pageSize
						&& result.items.size() < limit;
			}
		} catch (Exception e) {
			e.printStackTrace();
			loop = false;
			if(!cancelled){
				handler.sendMessage(handler.obtainMessage(1103, e));
			}
		}
		return loop;
	}

	// アーティストの曲
	private boolean loadArtistSongs() {
		// Songs for an artist are cached per server; the cached rows are shown first, and the
		// server is asked for the page after the songs received in this run.
		String filter = "f_artist_id = ? AND f_dbid = ?";
		String[] param = new String[] {
				((AmpacheArtist) parentItem.getItem()).getId2(), service.getServerUrl() };

		String object = ((AmpacheArtist) parentItem.getItem())
				.getId2();
		// This count only decides whether the cache is shown first and is logged; the server
		// offset is fetched, which starts at 0 for each new loader.
		int offset = PlayOrderHelper.countRows(context, 
				PlayOrderContentProvider.ampacheSongUri, filter, param);
		if (offset > 0) {
			loadSongsFromCache(filter, param);
		}
		LogUtil.debug(tag, "artist_song count="+offset);
		boolean loop = false;
		try {
			AmpacheService.AmpacheHandler task = service.request(
					"artist_songs", object, fetched, pageSize);
			if (task != null) {
				List list = task.items;
				LogUtil.debug(tag, "list count="+list.size());
				// Advances by what the server returned, so the next call asks for the following
				// page even when upserts only updated existing rows.
				fetched += list.size();
				ArrayList<ContentProviderOperation> listOperations = new ArrayList<ContentProviderOperation>();
				for (int i = 0; i < list.size(); i++) {
					AmpacheSong item = (AmpacheSong) list.get(i);
					item.setStreamUrl(StreamCacheClient.ampacheKey+"://"+service.getServerUrl()+"/"+item.id);
					PlayOrderHelper.upsertSong(
							context, listOperations, service.getServerUrl(), item);
					if(cancelled){
						break;
					}
				}
				if(listOperations.size()>0){
					context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.playorder", listOperations);
				}
				// Re-reads and posts the whole cached list, now including this page, sorted by
				// artist, album and track.
				loadSongsFromCache(filter, param);
				// There is no limit check here; paging stops only on a short page, an error or
				// cancel.
				loop = list.size() >= pageSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
			loop = false;
			if(!cancelled){
				handler.sendMessage(handler.obtainMessage(1103, e));
			}
		}
		return loop;
	}

	// アルバムの曲
	private boolean loadAlbumSongs() {
		String filter = "f_album_id = ? AND f_dbid = ?";
		String[] param = new String[] {
				((AmpacheAlbum) parentItem.getItem()).getId2(), service.getServerUrl() };

		String object = ((AmpacheAlbum) parentItem.getItem()).getId2();
		int offset = PlayOrderHelper.countRows(context, 
				PlayOrderContentProvider.ampacheSongUri, filter, param);
		if (offset > 0) {
			loadSongsFromCache(filter, param);
		}
		LogUtil.debug(tag, "album_song count="+offset);
		boolean loop = false;
		try {
			AmpacheService.AmpacheHandler task = service.request(
					"album_songs", object, fetched, pageSize);
			if (task != null) {
				List list = task.items;
				LogUtil.debug(tag, "list count="+list.size());
				fetched += list.size();
				ArrayList<ContentProviderOperation> listOperations = new ArrayList<ContentProviderOperation>();
				for (int i = 0; i < list.size(); i++) {
					AmpacheSong item = (AmpacheSong) list.get(i);
					item.setStreamUrl(StreamCacheClient.ampacheKey+"://"+service.getServerUrl()+"/"+item.id);
					PlayOrderHelper.upsertSong(
							context, listOperations, service.getServerUrl(), item);
					if(cancelled){
						break;
					}
				}
				if(listOperations.size()>0){
					context.getContentResolver().applyBatch("jp.co.melvovo.android.localplayer.playorder", listOperations);
				}
				loadSongsFromCache(filter, param);
				loop = list.size() >= pageSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
			loop = false;
			if(!cancelled){
				handler.sendMessage(handler.obtainMessage(1103, e));
			}
		}
		return loop;
	}

	// プレイリストの曲
	private boolean loadPlaylistSongs(SearchResult result, HashMap<String, SectionItem> indexMap) {
		LogUtil.debug(tag, "playlist_song count="+result.items.size());
		String object = ((AmpachePlaylist) parentItem.getItem()).getId2();
		// Only the first call finds extras empty, so the header row is added once per run.
		if(result.extras.size() == 0){
			HeaderInfo extra = new HeaderInfo(context.getString(R.string.index_local_songs));
			RecyclerItem lextra = new RecyclerItem(extra);
			result.extras.add(lextra);
		}
		int offset = result.items.size();
		boolean loop = false;
		try {
			AmpacheService.AmpacheHandler task = service.request(
					"playlist_songs", object, offset, pageSize);
			if (task != null) {
				List list = task.items;
				LogUtil.debug(tag, "list count="+list.size());
				for (int i = 0; i < list.size(); i++) {
					AmpacheSong item = (AmpacheSong) list.get(i);
					item.setStreamUrl(StreamCacheClient.ampacheKey+"://"+service.getServerUrl()+"/"+item.id);
					RecyclerItem litem = new RecyclerItem(item);
					result.items.add(litem);
					// Sections are keyed by the playlist title, so all songs fall into one section
					// after the header.
					String id2 = parentItem.getTitle();
					if(addSection(indexMap, id2, offset+i)){
						IndexInfo extra = new IndexInfo(id2);
						RecyclerItem lextra = new RecyclerItem(extra);
						result.extras.add(lextra);
					}
					result.extras.add(litem);
					if(cancelled){
						break;
					}
				}
				sendResult(result);
				loop = list.size() >= pageSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
			loop = false;
			if(!cancelled){
				handler.sendMessage(handler.obtainMessage(1103, e));
			}
		}
		return loop;
	}

	/**
	 * Rebuilds this server's artist list from the content provider and posts it as a fresh
	 * SearchResult; returns the number of rows posted, which loadArtists compares with limit.
	 */
	private int cacheArtists() {
		SearchResult result = new SearchResult();
		HashMap<String, SectionItem> indexMap = new HashMap();
		Cursor cursor = null;
		try {
			// Sorted case-insensitively by name so that section headers from firstLetter are
			// contiguous. Only rows of this server are read, filtered by f_dbid.
			cursor = context.getContentResolver().query(
					PlayOrderContentProvider.ampacheArtistUri,
					new String[] { "f_name",
							"f_id",
							"f_albums",
							"f_songs",
							"f_rating" }, "f_dbid = ? ",
					new String[] { service.getServerUrl() },
					"lower(f_name)"
					);
			if (cursor != null && cursor.moveToFirst()) {
				// offset is the item's index in result.items and becomes a section's start
				// position.
				int offset = 0;
				do {
					AmpacheArtist item = new AmpacheArtist();
					item.name = cursor.getString(0);
					item.id = String.valueOf(cursor.getLong(1));
					item.albumCount = cursor.getInt(2);
					item.songCount = cursor.getInt(3);
					item.rating = cursor.getFloat(4);
					RecyclerItem litem = new RecyclerItem(item);
					result.items.add(litem);
					String id2 = firstLetter(item.name);
					// Names abba, ACDC and Beck give section A at 0 with count 2 and section B at
					// 2 with count 1.
					if(addSection(indexMap, id2, offset)){
						IndexInfo extra = new IndexInfo(id2);
						RecyclerItem lextra = new RecyclerItem(extra);
						result.extras.add(lextra);
					}
					result.extras.add(litem);
					offset++;
					if(cancelled){
						break;
					}
				} while (cursor.moveToNext());
			}
			sendResult(result);
			return result.items.size();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Works like cacheArtists, but sorted and sectioned by artist name.
	 */
	private int cacheAlbums() {
		SearchResult result = new SearchResult();
		HashMap<String, SectionItem> indexMap = new HashMap();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					PlayOrderContentProvider.ampacheAlbumUri,
					new String[] { "f_name",
							"f_id",
							"f_artist",
							"f_artist_id",
							"f_tracks",
							"f_art",
							"f_rating" }, "f_dbid = ? ",
					new String[] { service.getServerUrl() },
					"lower(f_artist)"
							);
			if (cursor != null && cursor.moveToFirst()) {
				int offset = 0;
				do {
					AmpacheAlbum album = new AmpacheAlbum();
					album.name = cursor.getString(0);
					album.id = String.valueOf(cursor.getLong(1));
					// Columns go into reused fields: coverUrl holds the artist id, genre holds the
					// track count, and year holds the stored f_art value.
					album.artistName = cursor.getString(2);
					album.coverUrl = String.valueOf(cursor.getLong(3));
					album.genre = String.valueOf(cursor.getInt(4));
					album.year = cursor.getString(5);
					album.rating = cursor.getFloat(6);
					RecyclerItem litem = new RecyclerItem(album);
					result.items.add(litem);
					String id2 = firstLetter(album.artistName);
					if(addSection(indexMap, id2, offset)){
						IndexInfo extra = new IndexInfo(id2);
						RecyclerItem lextra = new RecyclerItem(extra);
						result.extras.add(lextra);
					}
					result.extras.add(litem);
					offset++;
					if(cancelled){
						break;
					}
				} while (cursor.moveToNext());
			}
			sendResult(result);
			return result.items.size();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the upper-cased first character as the section key. An empty name gets "" and falls
	 * into one shared section, and a null name throws.
	 */
	private String firstLetter(String name) {
		return name.length() > 0 ? name.substring(0, 1).toUpperCase() : "";
	}

	/**
	 * Reads the songs matching sel and param and posts them in a new result whose extras start
	 * with a local-songs header.
	 */
	private void loadSongsFromCache(String sel, String[] param) {
		SearchResult result = new SearchResult();
		HeaderInfo hi = new HeaderInfo(context.getString(R.string.index_local_songs));
		RecyclerItem match = new RecyclerItem(hi);
		result.extras.add(match);
		HashMap<String, SectionItem> indexMap = new HashMap();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					PlayOrderContentProvider.ampacheSongUri,
					new String[] { "f_name",
							"f_id",
							"f_album",
							"f_album_id",
							"f_artist",
							"f_artist_id",
							"f_track",
							"f_duration",
							"f_art",
							"f_rating" }, sel, param,
					"lower(f_artist),f_album,f_track");
			if (cursor != null && cursor.moveToFirst()) {
				int offset = 0;
				do {
					AmpacheSong song = new AmpacheSong();
					song.name = cursor.getString(0);
					song.id = String.valueOf(cursor.getLong(1));
					// Fields are reused: mediaUrl holds the album name, thumbnailUrl the album id,
					// comment the artist id and composer the track number; column 8, f_art, is not
					// read.
					song.mediaUrl = cursor.getString(2);
					song.thumbnailUrl = String.valueOf(cursor.getLong(3));
					song.artistName = cursor.getString(4);
					song.comment = String.valueOf(cursor.getLong(5));
					song.composer = String.valueOf(cursor.getInt(6));
					song.duration = cursor.getLong(7);
					// albumName and the stream URL are rebuilt from the server URL, using the
					// album id and the song id.
					song.albumName = StreamCacheClient.ampacheKey+"://"+service.getServerUrl()+"/"+
							song.thumbnailUrl;
					song.setStreamUrl(StreamCacheClient.ampacheKey+"://"+service.getServerUrl()+"/"+song.id);
					song.rating = cursor.getFloat(9);
					LogUtil.debug(tag, "song:"+song.name);
					RecyclerItem litem = new RecyclerItem(song);
					result.items.add(litem);
					String id2 = firstLetter(song.artistName);
					if(addSection(indexMap, id2, offset)){
						IndexInfo extra = new IndexInfo(id2);
						RecyclerItem lextra = new RecyclerItem(extra);
						result.extras.add(lextra);
					}
					result.extras.add(litem);
					offset++;
					if(cancelled){
						break;
					}
				} while (cursor.moveToNext());
			}
			sendResult(result);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns true only for the first item with a given key and registers a section starting at
	 * offset with count 1; for keys A, A, B at offsets 0, 1, 2 it returns true, false, true and
	 * leaves A with count 2.
	 */
	private boolean addSection(HashMap<String, SectionItem> indexMap, String id2, int offset) {
		SectionItem sectionItem = indexMap.get(id2);
		if (sectionItem != null) {
			sectionItem.count++;
			return false;
		} else {
			sectionItem = new SectionItem(offset, id2);
			sectionItem.count = 1;
			indexMap.put(id2, sectionItem);
			return true;
		}
	}
	
}
