/*
 * Turns a list of RecyclerItem entries into RecyclerView rows for spacers, an information line,
 * index headings, files or folders, and media tracks. getItemViewType maps each item to its
 * RecyclerItemType ordinal unless the base class has already chosen a type, and onCreateViewHolder
 * uses that number to pick the row layout and holder. onBindViewHolder then dispatches on the
 * holder's class. For a media row, the adapter asks the fragment for the current track, marks the
 * matching row in bold and passes that row's visualizer view back to the fragment. Album art is
 * loaded with Universal Image Loader, and the ImageView tag records which URL was last requested.
 */
package jp.co.melvovo.android.localplayer.fragment.localfile;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.DateFormat;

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
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.FileUtil;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import android.widget.ImageView;
import android.widget.TextView;
import butterknife.ButterKnife;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class LocalFileAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {

    private static final String TAG = LocalFileAdapter.class.getSimpleName();
    /**
     * The fragment supplies the current track and receives the visualizer view of the playing row.
     */
    private LocalFileFragment fragment;
    private LayoutInflater inflater;
    /**
     * The long date format for the activity's locale, used for the modified date in file and
     * folder rows.
     */
    private DateFormat dateFormat;
    private DisplayImageOptions displayOptions;

    public LocalFileAdapter(LocalFileFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());
        // The art cache is kept in memory and on disk, no_album is shown while an image loads, and
        // RGB_565 stores 2 bytes per pixel instead of the 4 that ARGB_8888 needs.
        this.displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).showImageOnLoading(R.drawable.no_album)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        this.dateFormat = android.text.format.DateFormat.getLongDateFormat(fragment.getActivity());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // viewType values are RecyclerItemType ordinals, the same numbers getItemViewType returns.
        // Any value that matches none of these types, including -1, falls through to the media
        // row.
        if (viewType == RecyclerItemType.Header.ordinal()) {
            holder = new SpaceHolder(inflater.inflate(R.layout.header_view, parent, false));
        } else if (viewType == RecyclerItemType.Footer.ordinal()) {
            holder = new SpaceHolder(inflater.inflate(R.layout.footer_view, parent, false));
        } else if (viewType == RecyclerItemType.Information.ordinal()) {
            holder = new HeaderViewHolder(inflater.inflate(R.layout.information_view, parent, false));
        } else if (viewType == RecyclerItemType.Index.ordinal()) {
            holder = new IndexViewHolder(inflater.inflate(R.layout.index_item_view, parent, false));
        } else if (viewType == RecyclerItemType.FileItem.ordinal()) {
            holder = new LocalFileAdapter.FileItemViewHolder(inflater.inflate(R.layout.file_item_view, parent, false));
        } else {
            holder = new LocalFileAdapter.MediaItemViewHolder(inflater.inflate(R.layout.media_item_view, parent, false));
        }
        return holder;
    }

    @Override
    public int getItemViewType(int i){
        // The base class returns -1 when it does not claim the position itself. If the item is
        // also null, the -1 stays, and onCreateViewHolder builds a media row for it.
        int type = super.getItemViewType(i);
        if(type == -1){
            RecyclerItem r = getItem(i);
            if(r != null){
                type = r.getType().ordinal();
            }
        }
        return type;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The base class binds first, and then the adapter fills the holder types it defines.
        super.onBindViewHolder(viewHolder, i);

        // Every branch below except the index branch dereferences r, so getItem(i) must not be
        // null for file, media or information rows.
        RecyclerItem r = getItem(i);
        if (viewHolder instanceof LocalFileAdapter.FileItemViewHolder) {
            LocalFileAdapter.FileItemViewHolder holder = (LocalFileAdapter.FileItemViewHolder) viewHolder;
            // A file row holds either a FolderItem or a FileViewItem. Any other payload leaves the
            // recycled row showing whatever it was last bound to.
            if (r.getItem() instanceof FolderItem) {
                bindFolderItem(holder, r);
            } else if (r.getItem() instanceof FileViewItem) {
                bindFileItem(holder, r);
            }
        } else if (viewHolder instanceof LocalFileAdapter.MediaItemViewHolder) {
            LocalFileAdapter.MediaItemViewHolder holder = (LocalFileAdapter.MediaItemViewHolder) viewHolder;
            bindMediaItem(holder, r);
        } else if(viewHolder instanceof IndexViewHolder){
            IndexViewHolder holder = (IndexViewHolder) viewHolder;
            bindIndexHolder(holder, r);
        } else if(viewHolder instanceof HeaderViewHolder){
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.imageIcon.setImageResource(R.drawable.ic_info_black_24dp);
            holder.textName.setText(r.getTitle());
        }
    }

    /**
     * Tracks are matched by path only. The result is false when nothing is playing or when data is
     * not an ITrack.
     */
    private boolean isCurrentTrack(Track currentTrack, Object data) {
        boolean isEqueal = false;
        if (currentTrack != null) {
            if (data instanceof ITrack) {
                isEqueal = ((ITrack) data).getPath().equals(currentTrack.getPath());
            }
        }
        return isEqueal;
    }

    /**
     * Joins the second title and the album with " - ", skipping any part that is null or empty.
     * For example, "Song" and "Best" give "Song - Best", an album of "Best" alone gives "Best",
     * and neither gives an empty title.
     */
    private void bindMediaItem(LocalFileAdapter.MediaItemViewHolder dst, RecyclerItem r) {
        MediaMetaInfo info = (MediaMetaInfo) r.getItem();
        StringBuilder sb = new StringBuilder();
        if (info.getTitle2() != null && info.getTitle2().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(info.getTitle2());
        }
        if (info.getAlbum() != null && info.getAlbum().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" - ");
            }
            sb.append(info.getAlbum());
        }
        dst.textTitle.setText(sb.toString());
        dst.textContents.setText(info.getFileName());

        dst.textDuration.setText(MiscUtils.formatDuration(info.getDateModified()));

        // Holders are recycled, so the bold style, the visualizer and the color filter are reset
        // here before the current-track check. Without this, a row that once showed the playing
        // track would keep its highlight after scrolling.
        dst.imageCacheState.setVisibility(View.GONE);
        dst.textTitle.setTypeface(null, Typeface.NORMAL);
        dst.mBarVisualizerView.setVisibility(View.GONE);
        dst.mImageView.clearColorFilter();

        dst.mTextSubLayout.setVisibility(View.VISIBLE);

        if (isCurrentTrack(fragment.getTrack(), r.getItem())) {
            dst.textTitle.setTypeface(null, Typeface.BOLD);
            // The fragment is handed this row's visualizer so it can draw into the row that is
            // playing now.
            fragment.setVisualizationView(dst.mBarVisualizerView);
            dst.mBarVisualizerView.setVisibility(View.VISIBLE);
        }
        String artUrl = MiscUtils.getAlbumArtUri(getContext(), info.getPath(), info.getAlbumArtPath());
        if (artUrl != null) {
            String viewTag = (String) dst.mImageView.getTag();
            // The tag holds the URL last requested for this ImageView. Rebinding with the same URL
            // skips the reload, which avoids flicker. A different URL first cancels the pending
            // task, so a late image for the old row cannot overwrite the new one.
            if (viewTag == null || !viewTag.equals(artUrl)) {
                LogUtil.debug(TAG, viewTag + "->" + artUrl);
                dst.mImageView.setTag(artUrl);
                ImageLoader.getInstance().cancelDisplayTask(dst.mImageView);
                ImageLoader.getInstance().displayImage(artUrl, dst.mImageView, displayOptions, new AlbumArtFailureListener(this));
            }
        } else {
            // Clearing the tag makes sure any later URL for this view is loaded rather than
            // skipped.
            dst.mImageView.setTag(null);
            dst.mImageView.setImageResource(R.drawable.no_album);
        }
    }

    /**
     * item.getData() must be a File. The second line reads as "<long date> - <formatted size>",
     * built from the file's lastModified and length.
     */
    private void bindFolderItem(LocalFileAdapter.FileItemViewHolder dst, RecyclerItem r) {
        FolderItem item = (FolderItem) r.getItem();
        dst.imageIcon.setImageResource(item.getIconResId());
        dst.textName.setText(item.getTitle());
        dst.textContents.setText(dateFormat.format(((File) item.getData()).lastModified())
                + " - " + FileUtil.formatFileSize(((File) item.getData()).length()));
    }

    /**
     * Works like a folder row, but uses the fixed file icon in place of an icon taken from the
     * item.
     */
    private void bindFileItem(LocalFileAdapter.FileItemViewHolder dst, RecyclerItem r) {
        FileViewItem item = (FileViewItem) r.getItem();
        dst.imageIcon.setImageResource(R.drawable.ic_file);
        dst.textName.setText(item.getTitle());
        dst.textContents.setText(dateFormat.format(((File) item.getData()).lastModified())
                + " - " + FileUtil.formatFileSize(((File) item.getData()).length()));
    }

    /**
     * The three fields are filled by ButterKnife.inject in the constructor, so they are usable as
     * soon as the holder exists.
     */
    static class FileItemViewHolder extends RecyclerView.ViewHolder
    {
    	ImageView imageIcon;

    	TextView textName;

    	TextView textContents;

    	public FileItemViewHolder(View view)
    	{
    		super(view);
    		ButterKnife.inject(this, view);
    	}
    }

    /**
     * The constructor fills all seven fields through ButterKnife.inject. bindMediaItem relies on
     * each of them being non-null.
     */
    static class MediaItemViewHolder extends RecyclerView.ViewHolder
    {
    	TextView textTitle;

    	TextView textContents;

    	TextView textDuration;

    	ImageView imageCacheState;

    	BarVisualizationView mBarVisualizerView;

    	ImageView mImageView;

    	View mTextSubLayout;

    	public MediaItemViewHolder(View view)
    	{
    		super(view);
    		ButterKnife.inject(this, view);
    	}
    }

    static class AlbumArtFailureListener extends SimpleImageLoadingListener {
    	final LocalFileAdapter adapter;

    	AlbumArtFailureListener(LocalFileAdapter adapter) {
    		this.adapter = adapter;
    	}

    	@Override
    	public void onLoadingFailed(String imageUri, View view, FailReason r) {
    		ImageView v = (ImageView) view;
    		// The loader may report a failure without a view, so the null check comes before the
    		// view is touched.
    		if (v != null) {
    			v.setImageResource(R.drawable.no_album);
    			v.setTag(null);
    		}
    	}
    }
}
