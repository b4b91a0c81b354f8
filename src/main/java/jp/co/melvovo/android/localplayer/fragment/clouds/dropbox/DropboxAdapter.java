/*
 * Turns a list of RecyclerItem entries from a Dropbox folder into RecyclerView rows.
 * getItemViewType picks each row's kind, falling back to the item's type ordinal.
 * onCreateViewHolder maps that ordinal to a layout and a holder class, and onBindViewHolder
 * dispatches on the holder class and the item's payload to fill header, index, folder, file or
 * media rows. Media rows read DropboxFragment's current track to highlight the playing row and
 * hand over its visualizer view. They also check for a local cache file to show the cache icon,
 * and load album art through the shared ImageLoader.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.dropbox.client2.DropboxAPI.Entry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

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

public class DropboxAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
  private static final String TAG = DropboxAdapter.class.getSimpleName();
  private DropboxFragment fragment;
  private LayoutInflater inflater;
  /**
   * Built once in the constructor and reused for every album-art load: cached in memory and on
   * disk, with a placeholder while loading. RGB_565 stores 2 bytes per pixel instead of the 4 of
   * ARGB_8888.
   */
  private DisplayImageOptions displayOptions;

  static class MediaItemViewHolder extends RecyclerView.ViewHolder {
    TextView textTitle;
    TextView textContents;
    TextView textDuration;
    ImageView imageCacheState;
    BarVisualizationView mBarVisualizerView;
    ImageView mImageView;
    View mTextSubLayout;

    public MediaItemViewHolder(View v) {
      super(v);
      ButterKnife.inject(this, v);
    }
  }

  static class FileItemViewHolder extends RecyclerView.ViewHolder {
    ImageView imageIcon;
    TextView textName;
    TextView textContents;

    public FileItemViewHolder(View v) {
      super(v);
      ButterKnife.inject(this, v);
    }
  }

  public DropboxAdapter(DropboxFragment fragment) {
    super(fragment.getActivity());
    this.fragment = fragment;
    this.inflater = LayoutInflater.from(fragment.getActivity());
    this.displayOptions = new DisplayImageOptions.Builder() // @formatter:off
        .cacheInMemory(true).cacheOnDisk(true)
        .showImageOnLoading(R.drawable.rounded_thubnail_default).considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build(); // @formatter:on
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    // viewType is the RecyclerItemType ordinal from getItemViewType. Header and Footer share
    // SpaceHolder but use different layouts. Any other value, including -1 for a null item,
    // becomes a media row.
    if (viewType == RecyclerItemType.Header.ordinal()) {
      return new SpaceHolder(inflater.inflate(R.layout.row_space, viewGroup, false));
    } else if (viewType == RecyclerItemType.Footer.ordinal()) {
      return new SpaceHolder(inflater.inflate(R.layout.row_footer, viewGroup, false));
    } else if (viewType == RecyclerItemType.Information.ordinal()) {
      return new HeaderViewHolder(inflater.inflate(R.layout.row_header, viewGroup, false));
    } else if (viewType == RecyclerItemType.Index.ordinal()) {
      return new IndexViewHolder(inflater.inflate(R.layout.row_index, viewGroup, false));
    } else if (viewType == RecyclerItemType.FileItem.ordinal()) {
      return new FileItemViewHolder(inflater.inflate(R.layout.row_file, viewGroup, false));
    } else {
      return new MediaItemViewHolder(inflater.inflate(R.layout.row_mediaitem, viewGroup, false));
    }
  }

  @Override
  public int getItemViewType(int position) {
    // The base class answers first, and -1 from it means it has no type for this position, so the
    // item's own type ordinal is used. For a null item -1 comes back again.
    int type = super.getItemViewType(position);
    if (type == -1) {
      RecyclerItem item = getItem(position);
      type = (item != null) ? item.getType().ordinal() : -1;
    }
    return type;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);
    final RecyclerItem item = getItem(position);

    // Folder and file rows share FileItemViewHolder, so the payload class decides which binder
    // runs; a payload that is neither is not bound here.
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
      HeaderViewHolder h = (HeaderViewHolder) holder;
      h.imageIcon.setImageResource(R.drawable.ic_action_dropbox);
      h.textName.setText(item.getTitle());
    }
  }

  /**
   * Matches by path equality, so two different ITrack objects with the same path count as the same
   * track. A null source or a non-ITrack payload gives false.
   */
  private boolean isSameTrack(Track source, Object obj) {
    if (source != null && obj instanceof ITrack) {
      return ((ITrack) obj).getPath().equals(source.getPath());
    } else {
      return false;
    }
  }

  private void bindMediaItem(MediaItemViewHolder h, RecyclerItem item) {
    MediaMetaInfo info = (MediaMetaInfo) item.getItem();
    // Joins artist and album with " - ", skipping null or empty parts. Artist "A" and album "B"
    // give "A - B", only album "B" gives "B", and neither gives an empty title.
    StringBuilder sb = new StringBuilder();
    if (info.getArtist() != null && info.getArtist().length() > 0) {
      if (sb.length() > 0) {
        sb.append(" - ");
      }
      sb.append(info.getArtist());
    }
    if (info.getAlbum() != null && info.getAlbum().length() > 0) {
      if (sb.length() > 0) {
        sb.append(" - ");
      }
      sb.append(info.getAlbum());
    }
    h.textTitle.setText(sb.toString());
    h.textContents.setText(info.getFileName());
    h.textDuration.setText(MiscUtils.formatDuration(info.getDateModified()));
    // The cache icon shows when no local file for the source path resolves or exists, and hides
    // once a cached copy is on disk.
    File f = Environments.getFileForSource(getContext(), info.getPath());
    if (f != null && f.exists()) {
      h.imageCacheState.setVisibility(View.GONE);
    } else {
      h.imageCacheState.setVisibility(View.VISIBLE);
    }

    // Holders are recycled, so the defaults are restored first; otherwise a row that once showed
    // the playing track would keep the bold title and visualizer when rebound to another item.
    h.textTitle.setTypeface(null, Typeface.NORMAL);
    h.mBarVisualizerView.setVisibility(View.GONE);
    h.mImageView.clearColorFilter();
    h.mTextSubLayout.setVisibility(View.VISIBLE);
    // The fragment is given this row's visualizer view; each later bind of the current track
    // replaces it with that row's view.
    if (isSameTrack(fragment.getTrack(), item.getItem())) {
      h.textTitle.setTypeface(null, Typeface.BOLD);
      fragment.setVisualizationView(h.mBarVisualizerView);
      h.mBarVisualizerView.setVisibility(View.VISIBLE);
    }

    String albumArtPath = MiscUtils.getAlbumArtUri(getContext(), info.getPath(), info.getAlbumArtPath());
    if (albumArtPath != null) {
      // The tag holds the art URI last requested for this view. If it is unchanged, the load is
      // skipped so rebinding the same row does not restart the image. Otherwise the earlier
      // request is cancelled so it cannot finish into the recycled view.
      String p = (String) h.mImageView.getTag();
      if (p == null || !p.equals(albumArtPath)) {
        LogUtil.d(TAG, p + "->" + albumArtPath);
        h.mImageView.setTag(albumArtPath);
        ImageLoader.getInstance().cancelDisplayTask(h.mImageView);
        ImageLoader.getInstance().displayImage(albumArtPath, h.mImageView, displayOptions, new SimpleImageLoadingListener() {
          @Override
          public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            ImageView imageView = (ImageView) view;
            if (imageView != null) {
              imageView.setImageResource(R.drawable.rounded_thubnail_default);
              // Clearing the tag after a failure means the next bind with the same URI retries
              // instead of being skipped.
              imageView.setTag(null);
            }
          }
        });
      }
    } else {
      // With no art URI the tag is cleared so any later URI counts as new, and the placeholder is
      // shown.
      h.mImageView.setTag(null);
      h.mImageView.setImageResource(R.drawable.rounded_thubnail_default);
    }
  }

  private void bindFolderItem(FileItemViewHolder h, RecyclerItem item) {
    FolderItem data = (FolderItem) item.getItem();
    // The folder's data is a Dropbox Entry; the second line shows its modified and size strings
    // joined as "modified - size".
    Entry e = (Entry) data.getData();
    h.imageIcon.setImageResource(data.getIconResId());
    h.textName.setText(data.getTitle());
    h.textContents.setText(e.modified + " - " + e.size);
  }

  private void bindFileItem(FileItemViewHolder h, RecyclerItem item) {
    FileViewItem data = (FileViewItem) item.getItem();
    // Files always get the fixed media icon, while folders take theirs from the FolderItem.
    h.imageIcon.setImageResource(R.drawable.ic_mediafile_default);
    h.textName.setText(data.getTitle());
    Entry e = (Entry) data.getData();
    h.textContents.setText(e.modified + " - " + e.size);
  }
}
