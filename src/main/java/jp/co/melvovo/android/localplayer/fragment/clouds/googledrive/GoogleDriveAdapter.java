/*
 * Turns a mixed list of RecyclerItem entries for a Google Drive browser into RecyclerView rows:
 * header and footer spacers, an information row, index rows, folder and file rows, and media rows.
 * getItemViewType returns a RecyclerItemType ordinal. onCreateViewHolder inflates one layout per
 * ordinal, and onBindViewHolder picks a bind method by holder class. Media rows ask the owning
 * fragment for the current track, which they show in bold and to which they hand the row's
 * visualizer view. They load thumbnails asynchronously through Universal Image Loader, using the
 * ImageView tag to avoid reloading the same URL.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.DateFormat;

import butterknife.ButterKnife;
import butterknife.InjectView;
import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.SpaceHolder;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class GoogleDriveAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    static final private String TAG = GoogleDriveAdapter.class.getSimpleName();

	private LayoutInflater inflater;
    private GoogleDriveFragment fragment;
	private DisplayImageOptions imageOptions;
    private java.text.DateFormat dateFormat;

	/**
	 * Row holder shared by folder and file entries; ButterKnife injects the views by id from the
	 * inflated item view.
	 */
	static class FileItemViewHolder extends RecyclerView.ViewHolder {
		 @InjectView(R.id.imageIcon) ImageView imageIcon;
		 @InjectView(R.id.textName) TextView textName;
        @InjectView(R.id.textContents) TextView textContents;

		 public FileItemViewHolder(View itemView) {
	        super(itemView);
            ButterKnife.inject(this, itemView);
	    }
	}
	
	/**
	 * On a failed thumbnail load this shows the no-art placeholder and clears the tag, so the next
	 * bind with the same URL sees a null tag and tries the load again.
	 */
	class GOnLoadingListener extends SimpleImageLoadingListener {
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
	 * Row holder for playable media entries, including the cache-state icon, the visualizer and
	 * the thumbnail.
	 */
	static class MediaItemViewHolder extends RecyclerView.ViewHolder {
		 @InjectView(R.id.text_title) TextView textTitle;
		 @InjectView(R.id.text_contents) TextView textContents;
		 @InjectView(R.id.text_duration) TextView textDuration;
         @InjectView(R.id.image_cachestate) ImageView imageCacheState;
         @InjectView(R.id.barvisualizer) BarVisualizationView mBarVisualizerView;
        @InjectView(R.id.media_thumbnail) ImageView mImageView;
        @InjectView(R.id.text_sub_layout) View mTextSubLayout;

		 public MediaItemViewHolder(View itemView) {
	        super(itemView);
            ButterKnife.inject(this, itemView);
	    }
	}

    public GoogleDriveAdapter(GoogleDriveFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        // Thumbnails are cached in memory and on disk and show the no-art image while loading;
        // RGB_565 takes 2 bytes per pixel instead of the 4 of ARGB_8888.
        this.imageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.showImageOnLoading(R.drawable.album_noart)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
        // Locale-dependent long date format used for the modified date of folder and file rows.
        this.dateFormat = android.text.format.DateFormat.getLongDateFormat(fragment.getActivity());
    }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are the RecyclerItemType ordinals from getItemViewType; any value not matched
        // here, including -1 for a null item, gets the media layout.
        if (viewType == RecyclerItemType.Header.ordinal()) {
            return new SpaceHolder(inflater.inflate(R.layout.cloud_header_space, parent, false));
        } else if (viewType == RecyclerItemType.Footer.ordinal()) {
            return new SpaceHolder(inflater.inflate(R.layout.cloud_footer_space, parent, false));
        } else if (viewType == RecyclerItemType.Information.ordinal()) {
            return new HeaderViewHolder(inflater.inflate(R.layout.cloud_information, parent, false));
        } else if (viewType == RecyclerItemType.Index.ordinal()) {
            return new IndexViewHolder(inflater.inflate(R.layout.cloud_index, parent, false));
		} else if (viewType == RecyclerItemType.FileItem.ordinal()) {
			return new FileItemViewHolder(inflater.inflate(R.layout.cloud_file_item, parent, false));
		} else {
			return new MediaItemViewHolder( inflater.inflate(R.layout.cloud_media_item, parent, false) );
        }
	}
	
    @Override
    public int getItemViewType(int position) {
        // The base class decides first; -1 means it assigns no type to this position, so the
        // item's own type ordinal is used instead.
        int ordinal = super.getItemViewType(position);
        if(ordinal == -1) {
            RecyclerItem item = getItem(position);
            return item != null ? item.getType().ordinal() : -1;
        } else {
            return ordinal;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

		RecyclerItem item = getItem(position);

        // File rows carry either a FolderItem or a FileViewItem payload, and the payload class
        // picks the binder.
        if (holder instanceof FileItemViewHolder) {
            if (item.getItem() instanceof FolderItem) {
                bindFolderItem((FileItemViewHolder) holder, item);
            } else if (item.getItem() instanceof FileViewItem) {
                bindFileItem((FileItemViewHolder) holder, item);
            }
        } else if (holder instanceof MediaItemViewHolder) {
            bindMediaItem((MediaItemViewHolder) holder, item);
        } else if (holder instanceof IndexViewHolder) {
            bindIndexHolder((IndexViewHolder) holder, item);
        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.imageIcon.setImageResource(R.drawable.ic_info_black_24dp);
            headerViewHolder.textName.setText(item.getTitle());
        }
    }

    /**
     * Two tracks match when their paths are equal; a null current track or a non-ITrack object
     * never matches.
     */
    private boolean isSameTrack(Track track, Object obj) {
		if (track != null && obj instanceof ITrack) {
			ITrack obj_track = (ITrack) obj;
			return obj_track.getPath().equals(track.getPath());
		}
		return false;
	}

	/**
	 * The title joins artist and album with " - ", skipping null or empty parts: artist "A" with
	 * no album gives "A", while both give "A - B".
	 */
	private void bindMediaItem(MediaItemViewHolder holder, RecyclerItem item) {
		MediaMetaInfo mediaMetaInfo = (MediaMetaInfo) item.getItem();
		StringBuilder msg = new StringBuilder();
		if(mediaMetaInfo.getArtist() != null && mediaMetaInfo.getArtist().length() > 0) {
			if(msg.length() > 0) {
				msg.append(" - ");
			}
			msg.append(mediaMetaInfo.getArtist());
		}
		if(mediaMetaInfo.getAlbum() != null && mediaMetaInfo.getAlbum().length() > 0) {
			if(msg.length() > 0) {
				msg.append(" - ");
			}
			msg.append(mediaMetaInfo.getAlbum());
		}
		holder.textTitle.setText(msg.toString());
		holder.textContents.setText(mediaMetaInfo.getFileName());
		holder.textDuration.setText(MiscUtils.formatDuration(mediaMetaInfo.getDateModified()));
		// The cache-state icon is hidden only when a local file for the source path exists.
		File file = Environments.getFileForSource(getContext(), mediaMetaInfo.getPath());
		if(file != null && file.exists()) {
			holder.imageCacheState.setVisibility(View.GONE);
		} else {
			holder.imageCacheState.setVisibility(View.VISIBLE);
		}

        // Holders are recycled, so the default look is restored before the current-track check;
        // otherwise a row that once showed the playing track would keep its bold title and visible
        // visualizer.
        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        holder.mBarVisualizerView.setVisibility(View.GONE);
        holder.mImageView.clearColorFilter();
        holder.mTextSubLayout.setVisibility(View.VISIBLE);
        if (isSameTrack(fragment.getTrack(), item.getItem())) {
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            // The fragment gets this row's visualizer view for the track that is playing.
            fragment.setVisualizationView(holder.mBarVisualizerView);
            holder.mBarVisualizerView.setVisibility(View.VISIBLE);
        }
		
		String thumUrl = MiscUtils.getThumbnailUrl(getContext(), mediaMetaInfo.getPath(), mediaMetaInfo.getExtraInfo());
		if(thumUrl != null){
			// The tag holds the URL last requested for this ImageView. A new load starts only when
			// the URL differs, and the pending task is cancelled first so an earlier load for a
			// recycled holder cannot overwrite the new image.
			String lastTag = (String) holder.mImageView.getTag();
			if(lastTag == null || !lastTag.equals(thumUrl)){
				LogUtil.i(TAG, lastTag+"->"+thumUrl);
				holder.mImageView.setTag(thumUrl);
				ImageLoader.getInstance().cancelDisplayTask(holder.mImageView);
				ImageLoader.getInstance().displayImage(thumUrl, holder.mImageView, imageOptions, new GOnLoadingListener());
			}
		} else {
			// With no thumbnail URL the tag is cleared, so a later URL for this holder will start
			// a load.
			holder.mImageView.setTag(null);
			holder.mImageView.setImageResource(R.drawable.album_noart);
		}
	}

	/**
	 * The subtitle is the Drive modified date followed by the formatted size, where a null size
	 * counts as 0; the icon comes from the folder item.
	 */
	private void bindFolderItem(FileItemViewHolder holder, RecyclerItem item) {
		FolderItem folderItem = (FolderItem) item.getItem();
		com.google.api.services.drive.model.File data = (com.google.api.services.drive.model.File) folderItem.getData();
		holder.imageIcon.setImageResource(folderItem.getIconResId());
		holder.textName.setText(folderItem.getTitle());
		holder.textContents.setText(dateFormat.format(data.getModifiedDate().getValue()) + " - " +
				MiscUtils.formatFileSize(data.getFileSize() == null ? 0 : data.getFileSize()));
	}

	/**
	 * Uses the same row layout and subtitle as folders, but always with the playlist icon.
	 */
	private void bindFileItem(FileItemViewHolder holder, RecyclerItem item) {
		FileViewItem fileViewItem = (FileViewItem) item.getItem();
		com.google.api.services.drive.model.File data = (com.google.api.services.drive.model.File) fileViewItem.getData();
		holder.imageIcon.setImageResource(R.drawable.icons_playlist);
		holder.textName.setText(fileViewItem.getTitle());
		holder.textContents.setText(dateFormat.format(data.getModifiedDate().getValue()) + " - " +
				MiscUtils.formatFileSize(data.getFileSize() == null ? 0 : data.getFileSize()));
	}

}
