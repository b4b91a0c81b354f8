/*
 * Builds the list a playlist screen shows, in a background loader, choosing its source from the
 * item the screen was opened with. With no item it lists the playlists themselves: from the app's
 * own provider, from the MediaStore, or from index files in the playlist folder, depending on a
 * setting. With an item it lists one of four things: that playlist's tracks, a folder's index
 * files, the tracks parsed from an index file, or the play order rows. Each loader fills
 * result.items, then copies them into result.extras, sorted and behind one header entry for modes
 * 0 and 1. The nested handler resolves covers, sibling audio and relative entry paths for the
 * parser that createParser builds.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.PlaylistViewItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.bean.SectionItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.media.playlist.index.IndexParser;
import jp.co.melvovo.android.localplayer.media.playlist.index.IndexParser.IndexItem;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import java.util.Locale;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;
import jp.co.melvovo.android.localplayer.util.MediaUtils;
import java.util.Comparator;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Raw AsyncTaskLoader, so loadInBackground returns Object; the value handed back is the
 * SearchResult built by loadResults.
 */
public class PlaylistLoader extends AsyncTaskLoader {
	private static final String TAG = PlaylistLoader.class.getSimpleName();
	private Fragment fragment;
	private RecyclerItem recyclerItem;
	private Setting setting;
	/**
	 * Locale date format of the activity, used to render each playlist's modification date in its
	 * subtitle.
	 */
	private DateFormat dateFormat;

	/**
	 * Shared filter for loadFiles; it keeps only names whose extension is INDEX in any letter
	 * case.
	 */
	FilenameFilter fileFilter = new IndexFileFilter(this);

	/**
	 * Each call builds a new FolderPlaylistHandler, so the cover and sibling-audio caches it holds
	 * start empty for every parser.
	 */
	public static PlaylistParser createParser(Context context) {
		return new PlaylistParser(context, new FolderPlaylistHandler(context));
	}

	/**
	 * Runs on the loader's worker thread, so every query and the MediaPlayer probing below stay
	 * off the main thread.
	 */
	@Override
	public Object loadInBackground() {
		return loadResults();
	}

	/**
	 * The fragment must already be attached, since its activity is read for the loader context,
	 * the date format and the settings.
	 */
	public PlaylistLoader(Fragment fragment, RecyclerItem recyclerItem) {
		super(fragment.getActivity());
		this.fragment = fragment;
		this.recyclerItem = recyclerItem;
		this.dateFormat = android.text.format.DateFormat.getDateFormat(fragment
				.getActivity());
		this.setting = new Setting(fragment.getActivity());
	}

	/**
	 * A null recyclerItem means the top level; otherwise the class of its item picks the loader.
	 * An unmatched item class, or a category mode other than 0, 1 or 2, returns an empty result.
	 */
	public SearchResult loadResults() {
		SearchResult result = new SearchResult();
		if (recyclerItem == null) {
			// マイプレイリスト
			int listmodeType = setting.getPlaylistCategoryMode();
			if (listmodeType == 0) {
				// 自身でプレイリストを管理
				loadPlaylistsFromDb(result);
				addDateSections(result);

			} else if (listmodeType == 1) {
				// アンドロイドのプレイリストを使用
				loadMediaStorePlaylists(result);
				addTitleSections(result);
			} else if (listmodeType == 2) {
				// フォルダ内のプレイリストを使用
				loadFiles(result, Environments.getPlaylistDir(getContext()));
				copyAllItems(result);
			}
		} else if (recyclerItem.getItem() instanceof PlaylistViewItem) {
			PlaylistViewItem playlistItem = (PlaylistViewItem) recyclerItem
					.getItem();
			// loadMediaStorePlaylists marks its items selected, which routes them here to the
			// MediaStore member query instead of the app's provider.
			if (playlistItem.isSelected()) {
				// Androidプレイリストの場合
				loadPlaylistMembers(result, playlistItem);
			} else {
				// 自身のプレイリストの場合
				loadPlaylistItems(result, playlistItem);
			}
			copyItems(result);
		} else if (recyclerItem.getItem() instanceof FileViewItem) {
			FileViewItem fileItem = (FileViewItem) recyclerItem.getItem();
			File file = (File) fileItem.getData();
			// A folder lists its index files; any other file is parsed as an index.
			if (file.isDirectory()) {
				// ファイル一覧を取得
				loadFiles(result, file);
				copyAllItems(result);
			} else {
				// プレイリストのパースを行う
				loadIndexFile(result, file);
				copyItems(result);
			}
		} else if (recyclerItem.getItem() instanceof PlayOrderRecyclerItem) {
			// 再生順絞り込みアイテム
			loadPlayOrder(result);
			copyItems(result);
		}

		return result;
	}

	/**
	 * Sorts the items with PositionComparator and copies them into extras behind a header. The key
	 * passed to registerSection never changes, so only the first pass adds a header: 3 items give
	 * a header plus 3 items, and an empty list gives nothing.
	 */
	private void addDateSections(SearchResult result) {
		HashMap<String, SectionItem> sectionMap = new HashMap<String, SectionItem>();

		// インデックス部を通常のItemsに挿入

		// 日付でソートする
		Collections.sort(result.items, new PositionComparator(this));

		String lastSection = getContext().getString(R.string.index_header);
		for (int i = 0; i < result.items.size(); i++) {
			RecyclerItem item = result.items.get(i);
			// registerSection returns true only the first time a key is seen; later calls just
			// raise that section's count.
			if (registerSection(sectionMap, lastSection, i)) {
				IndexInfo indexItem = new IndexInfo(lastSection);
				RecyclerItem section = new RecyclerItem(indexItem);
				result.extras.add(section);
			}
			result.extras.add(item);
		}

	}

	/**
	 * Same layout as addDateSections, but in title order and under the Android playlist header.
	 */
	private void addTitleSections(SearchResult result) {
		HashMap<String, SectionItem> sectionMap = new HashMap<String, SectionItem>();

		// インデックス部を通常のItemsに挿入

		// タイトルでソートする
		Collections.sort(result.items, new TitleComparator(this));

		String lastSection = getContext().getString(
				R.string.android_playlist_name);
		for (int i = 0; i < result.items.size(); i++) {
			RecyclerItem item = result.items.get(i);
			if (registerSection(sectionMap, lastSection, i)) {
				IndexInfo indexItem = new IndexInfo(lastSection);
				RecyclerItem section = new RecyclerItem(indexItem);
				result.extras.add(section);
			}
			result.extras.add(item);
		}
	}

	/**
	 * No sorting and no headers: extras receives the items in the order they were loaded.
	 */
	private void copyItems(SearchResult result) {
		result.extras.addAll(result.items);
	}

	private void copyAllItems(SearchResult result) {
		result.extras.addAll(result.items);
	}

	/**
	 * Reads at most 100 rows, most recently modified first; the limit is appended to the sort
	 * clause string.
	 */
	private void loadPlaylistsFromDb(SearchResult result) {
		Cursor c = null;
		// One Calendar is reused for every row and reset from each row's modified time.
		Calendar calendar = Calendar.getInstance();
		try {
			c = getContext().getContentResolver().query(
					PlaylistContentProvider.playlistUri, null, null, null,
					"f_modified DESC limit 100");
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						final long id = c.getLong(c
								.getColumnIndex("_id"));
						final String title = c.getString(c
								.getColumnIndex("f_title"));
						final String comment = c.getString(c
								.getColumnIndex("f_description"));
						final long created = c.getLong(c
								.getColumnIndex("f_created"));
						final long updated = c.getLong(c
								.getColumnIndex("f_modified"));
						final int count = c.getInt(c
								.getColumnIndex("f_count"));
						// f_modified is taken as milliseconds here, with no scaling.
						calendar.setTimeInMillis(updated);
						LogUtil.debug(TAG, "playlist:" + title);
						PlaylistViewItem item = new PlaylistViewItem(id, title,
								comment, String.format("Date: %s Count: %d",
										dateFormat.format(calendar.getTime()),
										count));
						// Position holds the modified time in milliseconds, which
						// PositionComparator sorts on.
						item.setPosition(updated);
						item.setCount(count);
						RecyclerItem ritem = new RecyclerItem(item);
						result.items.add(ritem);
					} while (c.moveToNext());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Queries every external MediaStore playlist with three columns, read by index 0 to 2 in
	 * projection order.
	 */
	private void loadMediaStorePlaylists(SearchResult result) {
		Cursor c = null;
		Calendar calendar = Calendar.getInstance();
		try {
			c = getContext().getContentResolver().query(
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Audio.Playlists._ID,
							MediaStore.Audio.Playlists.NAME,
							MediaStore.Audio.Playlists.DATE_MODIFIED }, null,
					null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						final long id = c.getLong(0);
						final String title = c.getString(1);
						final long updated = c.getLong(2);
						// MediaStore DATE_MODIFIED is in seconds.
						calendar.setTimeInMillis(updated * 1000L);

						// Runs one extra count query for each playlist row.
						final int count = countPlaylistMembers(id);
						PlaylistViewItem item = new PlaylistViewItem(id, title,
								null, String.format("Date: %s Count: %d",
										dateFormat.format(calendar.getTime()),
										count));
						item.setSelected(true);
						// Position keeps seconds here, unlike the milliseconds of provider
						// playlists; this list is sorted by title, so the two are never compared.
						item.setPosition(updated);
						item.setCount(count);
						RecyclerItem ritem = new RecyclerItem(item);
						result.items.add(ritem);
					} while (c.moveToNext());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Lists the members of one MediaStore playlist as MediaMetaInfo rows. Each column is looked up
	 * by name, so the member rows must expose TITLE, DATA, AUDIO_ID, ALBUM, ARTIST and DURATION.
	 */
	private void loadPlaylistMembers(SearchResult result,
			PlaylistViewItem playlistViewItem) {
		Cursor c = null;
		try {
			ContentResolver resolver = getContext().getContentResolver();
			final Uri imageUri = MediaStore.Audio.Playlists.Members.getContentUri(
					"external", playlistViewItem.getId());

			// Members come back ordered by the play order column of the MediaStore members table.
			c = resolver.query(imageUri, null, null, null,
					MediaStore.Audio.Playlists.Members.PLAY_ORDER);

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
						String path = c.getString(c
								.getColumnIndex(MediaStore.Audio.Media.DATA));
						MediaMetaInfo item = new MediaMetaInfo();
						// setId2 gets the audio id and setPath2 gets the file path.
						item.setId2(c.getLong(c
								.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
						item.setTitle(c.getString(c
								.getColumnIndex(MediaStore.Audio.Media.TITLE)));
						item.setAlbum(c.getString(c
								.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
						item.setArtist(c.getString(c
								.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
						item.setPath2(path);
						// setId receives the DURATION column, which the MediaStore keeps in
						// milliseconds.
						item.setId(c.getLong(c
								.getColumnIndex(MediaStore.Audio.Media.DURATION)));
						RecyclerItem ritem = new RecyclerItem(item);
						result.items.add(ritem);
					} while (c.moveToNext());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Lists the app's own entries for one playlist id, ordered by f_index; each row becomes a
	 * MediaMetaInfo through its cursor constructor.
	 */
	private void loadPlaylistItems(SearchResult result,
			PlaylistViewItem playlistViewItem) {
		Cursor c = null;
		try {
			ContentResolver resolver = getContext().getContentResolver();
			final Uri imageUri = PlaylistContentProvider.playlistItemUri;

			// The id goes in as a bound selection argument rather than being spliced into the
			// selection text.
			c = resolver.query(imageUri, null, "f_playlist_id = ?",
					new String[] { String.valueOf(playlistViewItem.getId()) },
					"f_index");

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						c.getString(c.getColumnIndex("f_title"));
						MediaMetaInfo item = new MediaMetaInfo(c);
						RecyclerItem ritem = new RecyclerItem(item);
						result.items.add(ritem);
					} while (c.moveToNext());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * listFiles returns null when curdir is not a readable directory, which leaves the result
	 * untouched; otherwise files keep the unsorted order listFiles gives.
	 */
	private void loadFiles(SearchResult result, File curdir) {
		File[] files = curdir.listFiles(fileFilter);
        if (files != null) {
            for (int i = 0, c = files.length; i < c; i++) {
                FileViewItem item = new FileViewItem(files[i].getName(), files[i],
                        R.drawable.ic_menu_file_playlist);
                RecyclerItem ritem = new RecyclerItem(item);
                result.items.add(ritem);
            }
        }
	}

	/**
	 * Reads the play order rows sorted by f_index, building one Track per row.
	 */
	private void loadPlayOrder(SearchResult result) {

		Uri uri = PlayOrderContentProvider.ratingOrderUri.buildUpon()
				.build();
		Cursor c = null;
		try {
			c = getContext().getContentResolver().query(uri, null, null, null,
					"f_index");

			if (c != null) {
				// moveToNext starting from before the first row visits every row, so no
				// moveToFirst is needed.
				while (c.moveToNext()) {
					Track info = new Track(c);
					RecyclerItem item = new RecyclerItem(info);
					result.items.add(item);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Parses an index file into one entry per track, each with a start position and a length. A
	 * path with :// after its first character becomes a URI entry, a path naming an existing file
	 * becomes a file entry, and any other path is skipped. Any exception stops the loop and is
	 * printed, but the entries added so far stay in the result.
	 */
	private void loadIndexFile(SearchResult result, File item) {
		// 選択されたものがファイルだった場合はファイルをパースする
		IndexParser indexparser = new IndexParser();
		// One MediaPlayer serves every duration probe and is released in the finally block
		// whatever happens.
		MediaPlayer mp = new MediaPlayer();
		try {
			List<IndexParser.IndexItem> index = indexparser.parse(item);
			// The album and artwork from the index header act as fallbacks for each entry.
			String album = indexparser.getAlbum();
			String artwork = indexparser.getArtwork();
			MediaMetaInfo currentInfo = null;

            for (int idx = 0; idx < index.size(); idx++) {
                IndexParser.IndexItem i = index.get(idx);
                MediaMetaInfo info = null;
                if (i.getPath() != null) {
                    // indexOf must be greater than 0, so there must be text such as a scheme
                    // before ://.
                    if (i.getPath().indexOf("://") > 0) {
                        info = new MediaMetaInfo((MediaMetaInfo) null);
                        info.setUri(i.getPath());
                        info.setAlbum(i.getAlbum());
                        info.setArtist(i.getArtist());
                        info.setTitle(i.getTitle());
                        info.setPath(i.getPath());
                        info.setPosition(i.getPosition());
                        info.setId(i.getDuration());

                    } else if (new File(i.getPath()).exists()) {
                        info = new MediaMetaInfo((MediaMetaInfo) null);
                        info.setAlbum(i.getAlbum());
                        info.setArtist(i.getArtist());
                        info.setTitle(i.getTitle());
                        info.setPath2(i.getPath());
                        info.setPosition(i.getPosition());
                        info.setId(i.getDuration());
                    } else {
                        // 要素がない場合は無視
                        continue;
                    }
                }
                // A null path leaves info null, so that entry adds nothing.
                if (info != null) {
                    Uri iUri = Uri.parse(info.getPath());
                    File afile = Environments.getFileForSource(getContext(), info.getPath());
                    String artcover = artwork;

                    // Header artwork wins; otherwise the file that getFileForSource maps the path
                    // to becomes the cover tag.
                    if (artcover == null && afile != null) {
                        artcover = afile.getAbsolutePath();
                    }

                    currentInfo = info;
                    long startpos = i.getPosition();
                    // Not the last entry: the length comes from the entry itself, or else from the
                    // gap to the next raw entry.
                    if (index.size() > idx + 1) {
                        long duration = i.getDuration();

                        // Example: a start of 120000 with the next entry at 305000 gives 185000.
                        // The next entry is read from the raw list, even if that entry is skipped
                        // later.
                        if (duration == 0) {
                            IndexParser.IndexItem t = index.get(idx + 1);
                            // 次の曲のタイムスタンプをセット
                            duration = t.getPosition() - startpos;
                        }
                        MediaMetaInfo item2 = new MediaMetaInfo();
                        item2.setUri(iUri.toString());
                        item2.setMimeType(currentInfo.getMimeType());
                        item2.setTitle(i.getTitle());
                        item2.setArtist(i.getArtist());
                        // The entry's own album comes first, with the header album as the
                        // fallback.
                        item2.setAlbum(i.getAlbum() == null ? album : i.getAlbum());
                        item2.setTag(artcover);
                        item2.setPosition(startpos);
                        item2.setId(duration);
                        item2.setTrackNumber(i.getTrackNumber());
                        RecyclerItem ritem = new RecyclerItem(item2);
                        result.items.add(ritem);

                    } else if (index.size() == idx + 1) {
                        // 読み込んだインデックス情報の終端に来ている場合
                        long duration = i.getDuration();
                        // With no length given, the media is probed. A null afile probes the URI,
                        // while an afile that does not exist is not probed and the length stays 0.
                        if (duration == 0) {
                            // reset lets the shared player accept a new data source.
                            mp.reset();
                            if (afile == null) {
                                // URIから取得する(ファイルシステム上ない場合はここに来る)
                                mp.setDataSource(getContext(), iUri);
                                mp.prepare();
                                duration = mp.getDuration();
                            } else if (afile.exists()) {
                                // 自身のファイルシステム上から取得を試みる
                                mp.setDataSource(getContext(), Uri.fromFile(afile));
                                mp.prepare();
                                duration = mp.getDuration();

                            }
                            // Only a positive probe result is reduced by the start; zero or a
                            // negative value stays as it is.
                            if (duration > 0) {
                                duration -= startpos;
                            }

                        }

                        MediaMetaInfo item2 = new MediaMetaInfo();
                        item2.setUri(iUri.toString());
                        item2.setMimeType(currentInfo.getMimeType());
                        item2.setTitle(i.getTitle());
                        item2.setArtist(i.getArtist());
                        item2.setAlbum(i.getAlbum() == null ? album : i.getAlbum());
                        item2.setTag(artcover);
                        item2.setPosition(startpos);
                        // For the last entry a length read from the media is the total length
                        // minus its start. Example: a total of 3600000 with a start of 3000000
                        // gives 600000. If getDuration is set and non-zero, that value is used
                        // as it is.
                        item2.setId(duration);
                        item2.setTrackNumber(i.getTrackNumber());
                        RecyclerItem ritem = new RecyclerItem(item2);
                        result.items.add(ritem);
                    }
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mp.release();
		}
	}

	/**
	 * Returns the member count of one MediaStore playlist through a count(*) projection, or 0 when
	 * the cursor is null or empty.
	 */
	private int countPlaylistMembers(long playlistId) {
		Cursor cursor = null;
		try {
			cursor = getContext().getContentResolver().query(
					MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
					new String[] { "count(*) AS count" }, null, null, null);
			if(cursor != null && cursor.moveToNext()){
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The first time a key is seen, stores a SectionItem at pos with count 1 and returns true; for
	 * a known key it raises the count and returns false.
	 */
	private boolean registerSection(HashMap<String, SectionItem> sectionMap,
			String key, int pos) {
		SectionItem item = sectionMap.get(key);
		if (item != null) {
			item.count++;
			return false;
		}
		item = new SectionItem(pos, key);
		item.count = 1;
		sectionMap.put(key, item);
		return true;
	}

	/**
	 * Matches on the name's extension only; the directory argument is not read.
	 */
	static class IndexFileFilter implements FilenameFilter {
		final PlaylistLoader loader;

		IndexFileFilter(PlaylistLoader loader) {
			this.loader = loader;
		}

		@Override
		public boolean accept(File file, String s) {
			// Upper-casing with Locale.US makes .index, .Index and .INDEX all match, whatever the
			// device locale.
			String s1 = FileUtil.getExtension(s).toUpperCase(Locale.US);
			if (s1.equals("INDEX"))
				return true;
			else
				return false;
		}
	}

	/**
	 * Callbacks PlaylistParser uses to find files next to a playlist. coverPath and metaInfo are
	 * cached on the instance, so once set they are returned by every later call, whatever item is
	 * passed.
	 */
	static final class FolderPlaylistHandler implements PlaylistParser.PlaylistHandler {
	    private String coverPath;
	    private MediaMetaInfo metaInfo;
	    final Context context;

	    FolderPlaylistHandler(Context context1) {
	        context = context1;
	    }

	    @Override
	    public File getFile(FileViewItem fileviewitem) {
	        return (File) fileviewitem.getData();
	    }

	    /**
	     * Scans the folder of the playlist file. The first image file whose name starts with cover,
	     * art, disc or front is chosen. A null result is not cached, so the scan runs again on the
	     * next call.
	     */
	    @Override
	    public String getCoverPath(FileViewItem fileviewitem) {
	        if (coverPath == null) {
	            // listFiles gives null for an unreadable folder, which leaves coverPath null.
	            File afile[] = ((File) fileviewitem.getData()).getParentFile().listFiles();
	            if (afile != null) {
	                int i = 0;
	                do {
	                    while (i >= afile.length) {
	                        return coverPath;
	                    }
	                    String s = afile[i].getName().toLowerCase();
	                    // Names are lower-cased first, so Cover.jpg and FRONT.png both pass;
	                    // candidates are tried in listFiles order.
	                    if (s.startsWith("cover") || s.startsWith("art") || s.startsWith("disc")
	                            || s.startsWith("front")) {
	                        // このファイルは画像ファイルか？
	                        MediaFile.MediaFileType mediafiletype = MediaFile
	                                .getFileType(afile[i]
	                                        .getName());
	                        // A name prefix alone is not enough: MediaFile must also report an
	                        // image type.
	                        if (mediafiletype != null && MediaFile.isImageFileType(mediafiletype.fileType)) {
	                            coverPath = afile[i].getAbsolutePath();
	                            break;
	                        }
	                    }
	                    i++;
	                } while (true);
	            }
	        }
	        return coverPath;
	    }

	    @Override
	    public MediaMetaInfo findSiblingMediaInfo(FileViewItem fileviewitem) {
	        // Looks for an audio file whose name starts with the whole playlist file name,
	        // extension included; for a.index the name a.index.flac passes the prefix test and
	        // a.flac does not.
	        if (metaInfo == null) {
	            File afile[] = ((File) fileviewitem.getData()).getParentFile().listFiles();
	            if (afile != null) {
	                String s = ((File) fileviewitem.getData()).getName();
	                // 全ファイルを走査して同名で始まるメディアファイルを検索
	                int i = 0;
	                do {
	                    if (i >= afile.length) {
	                        break;
	                    }
	                    // The playlist file itself passes the prefix test too; it is kept only if
	                    // MediaFile reports an audio type.
	                    if (afile[i].getName().startsWith(s)) {
	                        MediaFile.MediaFileType mediafiletype = MediaFile
	                                .getFileType(afile[i]
	                                        .getName());
	                        if (mediafiletype != null && MediaFile.isAudioFileType(mediafiletype.fileType)) {
	                            metaInfo = new MediaMetaInfo(afile[i].getAbsolutePath(),
	                                    mediafiletype.mimeType);
	                            break;
	                        }
	                    }
	                    i++;
	                } while (true);
	            }
	        }
	        return metaInfo;
	    }

	    @Override
	    public MediaMetaInfo resolveMediaInfo(FileViewItem fileviewitem, String s) {
	        File file1 = new File(s);
	        File file;
	        if (!file1.isAbsolute()) {
	            file = new File(((File) fileviewitem.getData()).getParentFile(), s);
	        } else {
	            file = file1;
	        }
	        if (file.exists()) {
	            MediaFile.MediaFileType mediafiletype = MediaFile.getFileType(file.getName());
	            if (mediafiletype != null && MediaFile.isAudioFileType(mediafiletype.fileType))
	                return MediaUtils.getMediaMetaInfo(context, file);
	        }
	        return null;
	    }
	}

	/**
	 * Sorts PlaylistViewItem entries by position, passing the second item's position first so the
	 * order MiscUtils.compare gives is reversed.
	 */
	static class PositionComparator implements Comparator {
		final PlaylistLoader loader;

		PositionComparator(PlaylistLoader loader) {
			this.loader = loader;
		}

		@Override
		public int compare(Object obj, Object obj1) {
			return compareByDate((RecyclerItem) obj, (RecyclerItem) obj1);
		}

		public int compareByDate(RecyclerItem recycleritem, RecyclerItem recycleritem1) {
			// Both items must hold a PlaylistViewItem, or the casts throw ClassCastException.
			PlaylistViewItem playlistviewitem = (PlaylistViewItem) recycleritem.getItem();
			PlaylistViewItem playlistviewitem1 = (PlaylistViewItem) recycleritem1.getItem();
			return MiscUtils.compare(playlistviewitem1.getPosition(), playlistviewitem.getPosition());
		}
	}

	/**
	 * Orders PlaylistViewItem entries by title with String.compareTo, which is case-sensitive, so
	 * Zed sorts before apple.
	 */
	static class TitleComparator implements Comparator {
		final PlaylistLoader loader;

		TitleComparator(PlaylistLoader loader) {
			this.loader = loader;
		}

		@Override
		public int compare(Object obj, Object obj1) {
			return compareByTitle((RecyclerItem) obj, (RecyclerItem) obj1);
		}

		public int compareByTitle(RecyclerItem recycleritem, RecyclerItem recycleritem1) {
			PlaylistViewItem playlistviewitem = (PlaylistViewItem) recycleritem.getItem();
			PlaylistViewItem playlistviewitem1 = (PlaylistViewItem) recycleritem1.getItem();
			return MiscUtils.toSafeString(playlistviewitem.getTitle()).compareTo(
					MiscUtils.toSafeString(playlistviewitem1.getTitle()));
		}
	}
}
