/*
 * Loads one level of a SkyDrive listing for a recycler view in a background loader. The level is
 * either the children of a folder (the account root when no item is given) or the tracks named in
 * a playlist file. loadResults picks the path from the constructor's item. Folder listings go
 * through queryRemoteItems, which maps each returned JSON entry to a folder, audio or playlist
 * row, and then through sortAndAddItems; playlist files go through addPlaylistItems and
 * addHeaderOnly. Rows collect in result.items, and result.extras receives the header rows followed
 * by every item. The static helpers turn remote objects into MediaMetaInfo, download a file into
 * the media cache and build a PlaylistParser that resolves entries against the playlist's parent
 * folder.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.HeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.IndexInfo;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.fragment.localfile.PlaylistParser;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.MediaFile;
import jp.co.melvovo.android.localplayer.media.MediaFile.MediaFileType;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDriveLoader extends AsyncTaskLoader<SearchResult>{
	static final String logTag = SkyDriveLoader.class.getSimpleName();
	private SkyDriveService service;
	private RecyclerItem item;
	private java.text.DateFormat dateFormat;
	private Setting setting;
	private Handler handler;
	/**
	 * Extensions without a dot, filled in the constructor and matched by isPlaylistFile.
	 */
	private List<String> playlistExtensions = new ArrayList<String>();

	/**
	 * Runs on the loader's worker thread, so the blocking remote calls in loadResults stay off the
	 * UI thread.
	 */
	@Override
	public SearchResult loadInBackground() {
		return loadResults();
	}

	public SkyDriveLoader(Context context, SkyDriveService service, RecyclerItem item) {
		super(context);
		this.item = item;
		MyApplication app = (MyApplication)context.getApplicationContext();
		// The service argument is not stored; the application's shared service is used instead.
		this.service = app.getSkyDriveService();
        dateFormat = android.text.format.DateFormat
                .getDateFormat(context);
        this.setting = new Setting(context);
        this.handler = new Handler();
        playlistExtensions.add("m3u");
        playlistExtensions.add("m3u8");
        playlistExtensions.add("index");
	}

    /**
     * A null item lists the account root, and an item wrapping a FolderItem lists that folder. Any
     * other item is cast to FileViewItem in addPlaylistItems and treated as a playlist to expand.
     */
    public SearchResult loadResults() {
    	SearchResult result = new SearchResult();
    	if(item == null){
    		// ルートを表示
        	queryRemoteItems(result);
    		sortAndAddItems(result);
    	}else if(item.getItem() instanceof FolderItem){
    		queryRemoteItems(result);
    		sortAndAddItems(result);
    	}else{
    		// プレイリストをプレイ
        	addPlaylistItems(result);
        	addHeaderOnly(result);
    	}

    	return result;
    }

    private void queryRemoteItems(SearchResult result){
		StringBuilder request = new StringBuilder();
        // The root uses the fixed "me/skydrive" alias, and a folder uses its object id; both get
        // "/files" appended, so an id X becomes "X/files".
        request.append(item == null ? "me/skydrive" : ((SkyDriveObject)((FolderItem)item.getItem()).getData()).getId()).append("/files");

        try{
	        // The call blocks until the response arrives.
	        LiveOperation operation = service.getConnectClient(getContext()).get(request.toString());
	
	        if(operation != null){
	            JSONObject result_json = operation.getResult();
	
	            // An error response is only logged and yields no rows; the caller gets no error.
	            if (result_json.has("error")) {
	                JSONObject error = result_json.optJSONObject("error");
	                String message = error.optString("message");
	                String code = error.optString("code");
	                LogUtil.debug(logTag, code + ": " + message);
	            }else{
		            JSONArray data = result_json.optJSONArray("data");
		
		            for (int i = 0; i < data.length(); i++) {
		            	SkyDriveObject obj = SkyDriveObject.create(data.optJSONObject(i));
		            	String title = obj.getName();
		            	Class<?> cls = obj.getClass();
	            		LogUtil.debug(logTag, "skydrive title=" + title + " class=" + cls.getSimpleName());
		                
		                // Each entry is classified by the SkyDriveObject subclass that create
		                // returns. Folders and albums become navigable FolderItem rows with
		                // different icons, and audio becomes a playable MediaMetaInfo row. Any
		                // other file is kept only when its extension is m3u, m3u8 or index;
		                // everything else, photos included, is dropped.
		                if (obj instanceof jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveFolder) {
		                	FolderItem fitem = new FolderItem(obj.getName(), obj, R.drawable.ic_sd_folder);
		                    result.items.add(new RecyclerItem(fitem));
		                } else if (obj instanceof jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveAlbum) {
		                	FolderItem fitem = new FolderItem(obj.getName(), obj, R.drawable.ic_sd_album);
		                    result.items.add(new RecyclerItem(fitem));
		                } else if (obj instanceof jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveAudio) {
		                    MediaMetaInfo info = toMediaMetaInfo(getContext(), obj);
		                    result.items.add(new RecyclerItem(info));
		                } else if(isPlaylistFile(title)){
		                    FileViewItem fitem = new FileViewItem(title, obj, R.drawable.ic_sd_file);
		                    result.items.add(new RecyclerItem(fitem));
		                }
		            }
	            }
	        }
        }catch(LiveOperationException e){
	        // A failed request is only printed, so the loader returns an empty listing (plus the
	        // header rows for a non-root folder) instead of an error.
	        e.printStackTrace();
        }
    }

    /**
     * For a non-root folder, extras first receives a detail header and an index row carrying the
     * folder's title; the root gets neither.
     */
    private void sortAndAddItems(SearchResult result){
        if (item != null) {
        	HeaderInfo fbi = new HeaderInfo(getContext()
                    .getString(R.string.body_detail));
            RecyclerItem fitem = new RecyclerItem(fbi);
            result.extras.add(fitem);

            IndexInfo ifi = new IndexInfo(item.getTitle());
            fitem = new RecyclerItem(ifi);
            result.extras.add(fitem);
        }

        // Mode 0 orders by updated time, newest first, because t2 is compared against t1 as
        // strings. Any other value orders ascending by MiscUtils.toSortKey of the name.
        final int sortKey = this.setting.getMediafileSongsSortMode();
        Collections.sort(result.items, new Comparator<RecyclerItem>() {

            @Override
            public int compare(RecyclerItem lhs, RecyclerItem rhs) {
                // Every row built by queryRemoteItems carries a SkyDriveObject: FolderItem and
                // FileViewItem hold it as data, and MediaMetaInfo holds it as the tag set in
                // toMediaMetaInfo.
                SkyDriveObject lhsobj = toSkyDriveObject(lhs);
                SkyDriveObject rhsobj = toSkyDriveObject(rhs);

                if (sortKey == 0) {
                    String t1 = lhsobj.getUpdatedTime();
                    String t2 = rhsobj.getUpdatedTime();
                    return t2.compareTo(t1);
                } else {
                    String s1 = MiscUtils.toSortKey((Object)lhsobj.getName());
                    String s2 = MiscUtils.toSortKey((Object)rhsobj.getName());
                    return s1.compareTo(s2);
                }
            }
        });

        // The sorted rows stay in items and are also appended after the headers, so both lists
        // hold the same RecyclerItem objects.
        result.extras.addAll(result.items);
    }
    
    /**
     * The parser's handler downloads the playlist file and looks up its entries in the same remote
     * folder. An IOException is only printed, which leaves items empty.
     */
    private void addPlaylistItems(SearchResult result){
        // プレイリスト内の音楽の再生
    	try {
			PlaylistParser parser = createPlaylistParser(getContext(), this.service);
			List<MediaMetaInfo> infos = parser.parse((FileViewItem)item.getItem());
	        for(int i = 0; i < infos.size(); i++){
	            MediaMetaInfo info = infos.get(i);
	            result.items.add(new RecyclerItem(info));
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Reached only with a non-null item, so both header rows are always added. Items keep playlist
     * order and are not sorted.
     */
    private void addHeaderOnly(SearchResult result){
        if (item != null) {
        	HeaderInfo fbi = new HeaderInfo(getContext()
                    .getString(R.string.body_detail));
            RecyclerItem fitem = new RecyclerItem(fbi);
            result.extras.add(fitem);

            IndexInfo ifi = new IndexInfo(item.getTitle());
            fitem = new RecyclerItem(ifi);
            result.extras.add(fitem);
        }
        result.extras.addAll(result.items);
    }

    /**
     * Returns null for a row of any other type.
     */
    private SkyDriveObject toSkyDriveObject(RecyclerItem item) {
        SkyDriveObject obj = null;
        if (item.getItem() instanceof FolderItem) {
            obj = (SkyDriveObject) ((FolderItem) item.getItem()).getData();
        }
        else if(item.getItem() instanceof FileViewItem){
            obj = (SkyDriveObject) ((FileViewItem) item.getItem()).getData();
        }
        else if (item.getItem() instanceof MediaMetaInfo) {
            obj = (SkyDriveObject) ((MediaMetaInfo) item.getItem()).getTag();
        }
        return obj;
    }

    /**
     * Keys the track as skydriveKey + "://" + id, the same form getCoverPath uses for photos. On a
     * cache hit, the cached metadata is copied and only path, file name and tag are overwritten,
     * so remote fields are ignored. Otherwise, audio objects supply title (the file name when
     * empty), album and artist. Other files get the file name as title, placeholder album and
     * artist strings, and a MIME type when the extension is known. The tag is set on both paths.
     */
    public static MediaMetaInfo toMediaMetaInfo(Context context,
            SkyDriveObject obj) {
        String uri = StreamCacheClient.skydriveKey + "://" + obj.getId();
        Cache cache = CacheIndexHelper.findCacheByUri(context, uri);
        if(cache!=null){
        	MediaMetaInfo info = new MediaMetaInfo();
        	info.copyFrom(cache);
        	info.setPath2(obj.getId());
        	info.setFileName(obj.getName());
	        info.setTag(obj);
        	return info;
        }
        
        MediaFileType type = MediaFile.getFileType(obj.getName());

        MediaMetaInfo info = new MediaMetaInfo();
    	info.setUri(uri);
    	info.setPath2(obj.getId());
    	info.setFileName(obj.getName());
        if (obj instanceof SkyDriveAudio) {
            SkyDriveAudio audio = (SkyDriveAudio) obj;

            String title = audio.getTitle();
            if(MiscUtils.isEmpty(title)){
            	title = audio.getName();
            }
            String album = audio.getAlbum();
            String artist = audio.getArtist();
            String duration = audio.getDuration();

            info.setTitle(title);
            info.setAlbum(album);
            info.setArtist(artist);
            // The duration string goes through MiscUtils.parseLong before being stored as the
            // duration.
            info.setId(MiscUtils.parseLong(duration));
        }
        else {
            info.setTitle(obj.getName());
            info.setAlbum(context.getString(R.string.browser_sd_album));
            info.setArtist(context.getString(R.string.browser_sd_artist));
            if (type != null) {
                info.setMimeType(type.mimeType);
            }
        }
        info.setTag(obj);
        return info;
    }
    
    /**
     * Returns the target File once the download has ended, so it must not be called on the main
     * thread, where the listener is called; it returns null when the name would resolve outside the
     * cache directory.
     */
    public static File downloadFile(Context context, final LiveConnectClient client, SkyDriveFile file) {
    	File cacheDir = Environments.getMediaCacheDir(context);
        
    	// The target is named after the remote file name, so a name such as "../x" would resolve
    	// above cacheDir; isInsideDirectory rejects that.
    	final File newFile = new File(cacheDir, file.getName());
    	if (!isInsideDirectory(cacheDir, newFile)) {
    		LogUtil.debug(logTag, "invalid file name: " + file.getName());
    		return null;
    	}
    	
    	// The latch turns the asynchronous download into a blocking call. Completion and failure
    	// both count it down, so await returns in either case. After a failure or an interrupt the
    	// same File is still returned, so a non-null result alone does not show that the content
    	// arrived.
    	final CountDownLatch done = new CountDownLatch(1);
    	client.downloadAsync(file.getId() + "/content",
    			newFile,
    			new LiveDownloadOperationListener() {
    		@Override
    		public void onDownloadProgress(int total, int progress, LiveDownloadOperation operation) {
    		}

    		@Override
    		public void onDownloadCompleted(LiveDownloadOperation operation) {
    			// Every line of the downloaded file goes to the debug log before the waiting
    			// caller is released.
    			logFileContents(newFile);
    			done.countDown();
    		}

    		@Override
    		public void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation) {
    			done.countDown();
    		}
    	});
    	try {
    		done.await();
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	
    	return newFile;
    }
    
	/**
	 * Compares canonical paths, which resolve ".." segments and symlinks, and requires a separator
	 * after the base. With base /cache, "/cache/x" passes, while "/cache" itself and "/cache2/x"
	 * fail. An IOException during canonicalization counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File target) {
		try {
			String base = dir.getCanonicalPath();
			String path = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads the file as text with the platform default charset and logs each line; any exception
	 * is printed and ends the reading.
	 */
	private static void logFileContents(File file){
		try {
			BufferedReader fin = new BufferedReader(new FileReader(file));
			String line;
			do{
				line = fin.readLine();
				if(line!=null){
					LogUtil.debug(logTag, line);
				}
			}while(line!=null);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each returned parser owns one lazily created connect client, one cached folder listing, one
	 * cover URI and one sibling audio entry. The listing is fetched for whichever parent id is
	 * asked first and reused for every later call, so one parser serves a single playlist's
	 * folder.
	 */
	public static PlaylistParser createPlaylistParser(final Context context, final SkyDriveService service){
		return new PlaylistParser(context, new PlaylistParser.PlaylistHandler() {
			private List<SkyDriveObject> cachedObjects;
			private String coverUri;
			private MediaMetaInfo coverInfo;
			private LiveConnectClient client;{
				client = null;
			}
			
			private LiveConnectClient getClient(){
				if(client==null){
					client = service.getConnectClient(context);
				}
				return client;
			}
			
			// The filter limits the listing to audio and photo entries. cachedObjects is assigned
			// before the request, so an error or failure caches an empty list that is never
			// retried. Once the cache exists, source is ignored.
			List<SkyDriveObject> loadObjects(String source){
				if(cachedObjects==null){
					cachedObjects = new ArrayList<SkyDriveObject>();
					
					StringBuilder request = new StringBuilder();
					request.append(source).append("/files");
					request.append("?filter=audio,photo");
					
					try {
						LiveOperation operation = getClient().get(request.toString());
						
						if(operation != null){
					        JSONObject result_json = operation.getResult();
					
					        if (result_json.has("error")) {
					            JSONObject error = result_json.optJSONObject("error");
					            String message = error.optString("message");
					            String code = error.optString("code");
					            LogUtil.debug(logTag, code + ": " + message);
					        }else{
					            JSONArray data = result_json.optJSONArray("data");
					
					            for (int i = 0; i < data.length(); i++) {
					            	SkyDriveObject dso = SkyDriveObject.create(data.optJSONObject(i));
					            	cachedObjects.add(dso);
					            }
					        }
						}
					} catch (LiveOperationException e) {
						e.printStackTrace();
					}
					
				}
				return cachedObjects;
			}
			
			@Override
			public File getFile(FileViewItem item) {
				// Blocks while the playlist file downloads into the media cache, and yields null
				// for a rejected name.
				return downloadFile(context, getClient(), (SkyDriveFile)item.getData());
			}

			@Override
			public String getCoverPath(FileViewItem item) {
				// Takes the first photo whose name starts with cover, art, disc or front and has
				// an image extension, e.g. "front.jpg". The prefix test is case-sensitive, so
				// "Cover.jpg" is skipped. A miss leaves coverUri null, so the next call scans the
				// cached listing again.
				if(coverUri==null){
					String parentId = ((SkyDriveObject)item.getData()).getParentId();
					List<SkyDriveObject> objs = loadObjects(parentId);
					for(SkyDriveObject obj : objs){
	                    if (obj instanceof SkyDrivePhoto) {
	                    	SkyDrivePhoto photo = (SkyDrivePhoto)obj;
	                    	// カバー画像をさがす
	                    	String title = photo.getName();
	                    	if(title.startsWith("cover") || title.startsWith("art")
	                    			|| title.startsWith("disc") || title.startsWith("front")){
	                    		MediaFileType mft = MediaFile.getFileType(title);
	                    		if(mft!=null && MediaFile.isImageFileType(mft.fileType)){
	    	                        coverUri = StreamCacheClient.skydriveKey + "://" + photo.getId();
	                    			break;
	                    		}
	                    	}
	                    }
					}
				}
				return coverUri;
			}

			@Override
			public MediaMetaInfo findSiblingMediaInfo(FileViewItem item) {
				// Returns metadata for the first listed entry with an audio extension and caches
				// it. With no such entry it returns null and rescans on the next call.
				if(coverInfo==null){
					String parentId = ((SkyDriveObject)item.getData()).getParentId();
					List<SkyDriveObject> objs = loadObjects(parentId);
					for(SkyDriveObject obj : objs){
						MediaFileType mft = MediaFile.getFileType(obj.getName());
						if(mft!=null && MediaFile.isAudioFileType(mft.fileType)){
							coverInfo = toMediaMetaInfo(context,
									obj);
							break;
						}
					}
				}
				return coverInfo;
			}

			@Override
			public MediaMetaInfo resolveMediaInfo(FileViewItem item, String title) {
				// Matches a playlist entry to a folder entry by exact, case-sensitive name. A
				// title carrying a path or different case resolves to null.
				MediaMetaInfo info = null;

				String parentId = ((SkyDriveObject)item.getData()).getParentId();
				List<SkyDriveObject> objs = loadObjects(parentId);
				for(SkyDriveObject obj : objs){
					if(obj.getName().equals(title)){
						info = toMediaMetaInfo(context,
								obj);
						break;
					}
				}
				return info;
			}
			
		});
	}
	
	/**
	 * A null name never matches.
	 */
	private boolean isPlaylistFile(String name){
		return (playlistExtensions!=null && name!=null && playlistExtensions.contains(FileUtil.getExtension(name)));
	}
	
}
