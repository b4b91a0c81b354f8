/*
 * Turns the Ampache fragment's RecyclerItem list into RecyclerView rows. getItemViewType supplies
 * each item's type ordinal, onCreateViewHolder inflates a matching layout, and onBindViewHolder
 * dispatches on the holder class and the payload's runtime type to one bind method. Playlists,
 * tags and videos fill a simple icon row, while songs, albums and artists fill a media row with a
 * rating and cover art. Songs also get a cache-state icon and a bold, visualized row while
 * playing. Cover art loads asynchronously through the shared ImageLoader, and each ImageView's tag
 * records the URI it is showing so recycled rows neither reload needlessly nor keep a stale image.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpachePlaylist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheTag;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheVideo;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import android.widget.ImageView;
import android.widget.TextView;
import butterknife.ButterKnife;
import android.widget.RatingBar;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class AmpacheAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String logTag = AmpacheAdapter.class.getSimpleName();

    private Setting setting;
    /**
     * Supplies the currently playing track and receives the visualizer view of the row that is
     * playing.
     */
    private AmpacheFragment fragment;
    private LayoutInflater inflater;
    /**
     * Shared by every cover load: images are cached in memory and on disk, album_noart shows while
     * a load is pending, EXIF orientation is applied, and bitmaps decode as RGB_565, which uses
     * two bytes per pixel instead of four.
     */
    private DisplayImageOptions displayOptions;

    public AmpacheAdapter(AmpacheFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.setting = new Setting(fragment.getActivity());
        inflater = LayoutInflater.from(fragment.getActivity());
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.album_noart)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType values are RecyclerItemType ordinals, matching getItemViewType. Any value not
        // tested here, including MediaItem and the -1 returned for a missing item, falls through
        // to a media row.
        if (viewType == RecyclerItem.RecyclerItemType.Header.ordinal()) {
            return new BaseRecyclerViewAdapter.SpaceHolder(inflater.inflate(R.layout.cloud_header_space, parent, false));
        } else if (viewType == RecyclerItem.RecyclerItemType.Footer.ordinal()) {
            return new BaseRecyclerViewAdapter.SpaceHolder(inflater.inflate(R.layout.cloud_footer_space, parent, false));
        } else if (viewType == RecyclerItem.RecyclerItemType.Information.ordinal()) {
            return new BaseRecyclerViewAdapter.HeaderViewHolder(inflater.inflate(R.layout.cloud_information, parent, false));
        } else if (viewType == RecyclerItem.RecyclerItemType.Index.ordinal()) {
            return new BaseRecyclerViewAdapter.IndexViewHolder(inflater.inflate(R.layout.cloud_index, parent, false));
        } else if (viewType == RecyclerItem.RecyclerItemType.FileItem.ordinal()) {
            return new AmpacheAdapter.FileItemViewHolder(inflater.inflate(R.layout.cloud_file_item, parent, false));
        }
        return new AmpacheAdapter.MediaItemViewHolder(inflater.inflate(R.layout.ampache_media_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Binding depends on both the holder class and the payload's runtime type. A payload that
        // matches none of the branches leaves the recycled holder showing whatever it was last
        // bound to.
        RecyclerItem t = getItem(position);
        if (holder instanceof AmpacheAdapter.FileItemViewHolder) {
            if (t.getItem() instanceof AmpachePlaylist) {
                bindPlaylistItem((AmpacheAdapter.FileItemViewHolder)holder, t);
            } else if(t.getItem() instanceof AmpacheTag) {
                bindTagItem((AmpacheAdapter.FileItemViewHolder)holder, t);
            } else if(t.getItem() instanceof AmpacheVideo) {
                bindVideoItem((AmpacheAdapter.FileItemViewHolder)holder, t);
            }

        } else if (holder instanceof AmpacheAdapter.MediaItemViewHolder) {
            if (t.getItem() instanceof AmpacheSong) {
                bindSongItem((AmpacheAdapter.MediaItemViewHolder)holder, t);
            } else if(t.getItem() instanceof AmpacheAlbum) {
                bindAlbumItem((AmpacheAdapter.MediaItemViewHolder)holder, t);
            } else if(t.getItem() instanceof AmpacheArtist) {
                bindArtistItem((AmpacheAdapter.MediaItemViewHolder)holder, t);
            }

        } else if (holder instanceof IndexViewHolder) {
            IndexViewHolder holderArg = (IndexViewHolder) holder;
            bindIndexHolder(holderArg, t);

        } else if (holder instanceof HeaderViewHolder) {
            // Information rows reuse HeaderViewHolder and show a fixed info icon beside the item
            // title.
            HeaderViewHolder holderArg = (HeaderViewHolder) holder;
            holderArg.imageIcon.setImageResource(R.drawable.ic_info_black_24dp);
            holderArg.textName.setText(t.getTitle());
        }

    }

    @Override
    public int getItemViewType(int position) {
        // A base result of -1 hands the choice to the item's own type; a missing item also yields
        // -1.
        int type = super.getItemViewType(position);
        if (type == -1) {
            RecyclerItem t = getItem(position);
            return (t != null) ? t.getType().ordinal() : -1;
        } else {
            return type;
        }
    }

    private void bindPlaylistItem(AmpacheAdapter.FileItemViewHolder holder, RecyclerItem t) {
        AmpachePlaylist playlist = (AmpachePlaylist) t.getItem();
        holder.imageIcon.setImageResource(R.drawable.icons_playlist);
        holder.textName.setText(playlist.name);
        // The description is converted by MiscUtils.toInt, and that one count both selects the
        // plural form and fills its placeholder.
        holder.textContents.setText(getContext().getResources()
                .getQuantityString(R.plurals.NSongs, MiscUtils.toInt(playlist.description), MiscUtils.toInt(playlist.description)));
    }

    private void bindTagItem(AmpacheAdapter.FileItemViewHolder holder, RecyclerItem t) {
        AmpacheTag tag = (AmpacheTag) t.getItem();
        holder.imageIcon.setImageResource(R.drawable.icons_playlist);
        holder.textName.setText(tag.name);
        // Tags reuse the playlist icon, and the count shown comes from tagColor, converted the
        // same way as a playlist description.
        holder.textContents.setText(getContext().getResources()
                .getQuantityString(R.plurals.NSongs, MiscUtils.toInt(tag.tagColor), MiscUtils.toInt(tag.tagColor)));
    }

    private void bindVideoItem(AmpacheAdapter.FileItemViewHolder holder, RecyclerItem t) {
        AmpacheVideo video = (AmpacheVideo) t.getItem();
        holder.imageIcon.setImageResource(R.drawable.ic_video);
        holder.textName.setText(video.name);
        // Videos show their display name on the second line instead of a count.
        holder.textContents.setText(video.getDisplayName());
    }

    private void bindAlbumItem(AmpacheAdapter.MediaItemViewHolder holder, RecyclerItem t) {
        AmpacheAlbum album = (AmpacheAlbum) t.getItem();
        holder.textTitle.setText(album.name);
        // The artist and the album's track count (genre holds <tracks>; year holds the art key).
        holder.textContents.setText(album.artistName + " (" + album.genre + ")");

        String lCoverUrl = album.year;

        // リセット
        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        // Holders are recycled, so every state an earlier bind may have set is returned to its
        // default before this album's values apply. That state is the bold title, loading view,
        // visualizer, color filter, cache icon and duration.
        holder.imageLoadingView.setVisibility(View.GONE);
        holder.visualizerView.setVisibility(View.GONE);
        holder.imageView.clearColorFilter();
        holder.imageCacheState.setVisibility(View.INVISIBLE);
        // ラベル系のリセット
        holder.textDuration.setVisibility(View.INVISIBLE);
        // リメーティングバーの設定
        holder.ratingBar.setRating(album.rating);

        // 再生中か判定
        Track track = fragment.getTrack();
        if (isNowPlaying(track, t.getItem())) {
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(holder.visualizerView);
            holder.visualizerView.setVisibility(View.VISIBLE);
        }

        String uri = MiscUtils.getImageUri(getContext(), null, lCoverUrl);
        if (uri != null)
        {
            // The tag holds the URI this view last started loading. When it already equals uri,
            // the load is skipped, so rebinding the same item does not restart the image.
            String oldTag = (String)holder.imageView.getTag();
            if (oldTag == null || !oldTag.equals(uri)) {
                holder.imageView.setTag(uri);
                // Cancelling first keeps a slower request from an earlier binding from landing on
                // this recycled view after the new load begins.
                ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
                ImageLoader.getInstance().displayImage(uri, holder.imageView, displayOptions, new AlbumArtFailureListener(this));
            }
        } else {
            // Clearing the tag makes the next bind with a real URI load again instead of matching
            // a stale tag.
            holder.imageView.setTag(null);
            holder.imageView.setImageResource(R.drawable.album_noart);
        }
    }

    private void bindArtistItem(AmpacheAdapter.MediaItemViewHolder holder, RecyclerItem t) {
        AmpacheArtist artist = (AmpacheArtist) t.getItem();

        // Each count both selects the plural form and fills it. The row's second line is the album
        // phrase, one space, then the song phrase.
        String albumCountText = getContext().getResources()
                .getQuantityString(R.plurals.NAlbums, artist.albumCount, artist.albumCount);
        String songCountText = getContext().getResources()
                .getQuantityString(R.plurals.NSongs, artist.songCount, artist.songCount);

        holder.textTitle.setText(artist.name);
        holder.textContents.setText(albumCountText + " " + songCountText);

        // リセット
        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        holder.imageLoadingView.setVisibility(View.GONE);
        holder.visualizerView.setVisibility(View.GONE);
        holder.imageView.clearColorFilter();
        holder.imageCacheState.setVisibility(View.INVISIBLE);
        // ラベル系のリセット
        holder.textDuration.setVisibility(View.INVISIBLE);
        // リメーティングバーの設定
        holder.ratingBar.setRating(artist.rating);

        // 再生中か判定
        Track track = fragment.getTrack();
        if (isNowPlaying(track, t.getItem())) {
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(holder.visualizerView);
            holder.visualizerView.setVisibility(View.VISIBLE);
        }

        // Neither a path nor a key is passed. When getImageUri returns null, the placeholder is
        // shown and the tag cleared.
        String uri = MiscUtils.getImageUri(getContext(), null, null);
        if (uri != null)
        {
            String oldTag = (String)holder.imageView.getTag();
            if (oldTag == null || !oldTag.equals(uri)) {
                holder.imageView.setTag(uri);
                ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
                ImageLoader.getInstance().displayImage(uri, holder.imageView, displayOptions, new ArtistImageFailureListener(this));
            }
        } else {
            holder.imageView.setTag(null);
            holder.imageView.setImageResource(R.drawable.album_noart);
        }
    }

    private void bindSongItem(AmpacheAdapter.MediaItemViewHolder holder, RecyclerItem t) {
        AmpacheSong song = (AmpacheSong) t.getItem();
        // Joins artistName and mediaUrl with " - ", skipping either when it is null or empty.
        // Artist "X" with mediaUrl "Y" gives "X - Y", and only "Y" gives "Y".
        StringBuilder info = new StringBuilder();
        if(song.artistName != null && song.artistName.length() > 0) {
            if(info.length() > 0) info.append(" - ");
            info.append(song.artistName);
        }
        if(song.mediaUrl != null && song.mediaUrl.length() > 0) {
            if(info.length() > 0) info.append(" - ");
            info.append(song.mediaUrl);
        }

        holder.textTitle.setText(song.name);
        holder.textContents.setText(info.toString());


        // ラベル系の設定
        holder.textDuration.setVisibility(View.VISIBLE);
        holder.textDuration.setText(MiscUtils.formatDuration(song.duration));

        // The cache icon is hidden when a downloaded copy for the song's path exists locally. It
        // is shown when the file is missing or no location resolves.
        File downloadFile = Environments.getFileForSource(getContext(), song.getPath());
        if(downloadFile != null && downloadFile.exists()) {
            holder.imageCacheState.setVisibility(View.GONE);
        } else {
            holder.imageCacheState.setVisibility(View.VISIBLE);
        }

        // リメーティングバーの設定
        holder.ratingBar.setRating(song.rating);

        // リセット
        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        holder.imageLoadingView.setVisibility(View.GONE);
        holder.visualizerView.setVisibility(View.GONE);
        holder.imageView.clearColorFilter();

        holder.textSubLayout.setVisibility(View.VISIBLE);
        // 再生中か判定
        Track track = fragment.getTrack();
        // When this song's path equals the playing track's, the title turns bold and this row's
        // visualizer is handed to the fragment and shown. The reset above undoes both when the row
        // is rebound to another item.
        if (isNowPlaying(track, t.getItem())) {
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(holder.visualizerView);
            holder.visualizerView.setVisibility(View.VISIBLE);
        }

        // Art is looked up from the song's path and album name. Each URI change is logged as old
        // tag to new URI before the load starts.
        String uri = MiscUtils.getImageUri(getContext(), song.getPath(), song.albumName);
        if (uri != null)
        {
            String oldTag = (String)holder.imageView.getTag();
            if (oldTag == null || !oldTag.equals(uri)) {
                LogUtil.debug(logTag, oldTag+"->"+uri);
                holder.imageView.setTag(uri);
                ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
                ImageLoader.getInstance().displayImage(uri, holder.imageView, displayOptions, new SongArtFailureListener(this));
            }
        } else {
            holder.imageView.setTag(null);
            holder.imageView.setImageResource(R.drawable.album_noart);
        }
    }

    /**
     * True only for an AmpacheSong whose path equals the playing track's path. A null track, or
     * any album, artist or other payload, gives false.
     */
    private boolean isNowPlaying(Track track, Object item) {
        return track != null
                && item instanceof AmpacheSong
                && track.getPath().equals(((AmpacheSong) item).getPath());
    }

    /**
     * The fields are filled by ButterKnife.inject during construction, so they are set from the
     * moment the holder exists.
     */
    static class FileItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView textName;
        TextView textContents;

        public FileItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    /**
     * All nine views are required. Inflating a layout that lacks any of them makes construction
     * fail.
     */
    static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle;
        TextView textContents;
        TextView textDuration;
        ImageView imageCacheState;
        BarVisualizationView visualizerView;
        ImageView imageView;
        View imageLoadingView;
        View textSubLayout;
        RatingBar ratingBar;

        public MediaItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    /**
     * On a failed load, the view falls back to album_noart and its tag is cleared. The next bind
     * of that row then retries the URI instead of treating it as already shown.
     */
    static class AlbumArtFailureListener extends SimpleImageLoadingListener {
    	final AmpacheAdapter adapter;
	
    	AlbumArtFailureListener(AmpacheAdapter adapter)
    	{
    		super();
    		this.adapter = adapter;
    	}
	
    	@Override
    	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    		ImageView imageView = (ImageView) view;
    		if (imageView != null) {
    			imageView.setImageResource(R.drawable.album_noart);
    			imageView.setTag(null);
    		}		
    	}
    }

    /**
     * Same failure handling as the album listener, used for artist images.
     */
    static class ArtistImageFailureListener extends SimpleImageLoadingListener {
    	final AmpacheAdapter adapter;
	
    	ArtistImageFailureListener(AmpacheAdapter adapter)
    	{
    		super();
    		this.adapter = adapter;
    	}
	
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            if (imageView != null) {
                imageView.setImageResource(R.drawable.album_noart);
                imageView.setTag(null);
            }       
        }
    }

    /**
     * Same failure handling as the album listener, used for song art.
     */
    static class SongArtFailureListener extends SimpleImageLoadingListener {
    	final AmpacheAdapter adapter;
	
    	SongArtFailureListener(AmpacheAdapter adapter)
    	{
    		super();
    		this.adapter = adapter;
    	}
	
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            if (imageView != null) {
                imageView.setImageResource(R.drawable.album_noart);
                imageView.setTag(null);
            }       
        }
    }
}
