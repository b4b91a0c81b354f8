/*
 * Binds a cloud-drive listing to RecyclerView rows: getItemViewType maps each RecyclerItem to its
 * type ordinal, onCreateViewHolder inflates a layout per type, and onBindViewHolder dispatches by
 * holder class to the folder, file, media, index or information binders. Folder and file rows read
 * a SkyDriveObject carried as the item's data, while media rows read a MediaMetaInfo and ask the
 * owning fragment which track is playing. Album art goes through the shared ImageLoader, and the
 * image view's tag records which URI it shows so a recycled row is not reloaded needlessly.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.FileViewItem;
import jp.co.melvovo.android.localplayer.core.bean.FolderItem;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class SkyDriveAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
    private static final String logTag = SkyDriveAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private SkydriveFragment fragment;
    private DisplayImageOptions imageOptions;
    /**
     * Parses timestamps like 2014-03-05T10:00:00+0000 in formatDate; input it cannot parse is
     * shown unchanged.
     */
    private DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
    /**
     * The locale's long date style, fetched once in the constructor.
     */
    private DateFormat longDateFormat;

    /**
     * The fragment must already be attached, since the inflater and the date format both come from
     * its activity.
     */
    public SkyDriveAdapter(SkydriveFragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(fragment.getActivity());

        // Art is cached in memory and on disk, a placeholder shows while loading, and RGB_565
        // takes two bytes per pixel instead of four.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.album_noart)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        longDateFormat = android.text.format.DateFormat.getLongDateFormat(fragment.getActivity());
    }

    // Views are bound by the generated SkyDriveAdapter$FileItemViewHolder$$ViewInjector.
    static class FileItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIcon;
        TextView textName;
        TextView textContents;
        public FileItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    // Views are bound by the generated SkyDriveAdapter$MediaItemViewHolder$$ViewInjector.
    static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle;
        TextView textContents;
        TextView textDuration;
        ImageView imageCacheState;
        BarVisualizationView barVisualizerView;
        ImageView imageView;
        View subLayout;
        public MediaItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types are RecyclerItemType ordinals; Header and Footer share SpaceHolder with
        // different layouts, and any type not matched here, including -1, gets a media row.
        if(viewType==RecyclerItem.RecyclerItemType.Header.ordinal()) {
            return new SpaceHolder(inflater.inflate(R.layout.list_filepath_header, parent, false));
        } else if(viewType==RecyclerItem.RecyclerItemType.Footer.ordinal()) {
            return new SpaceHolder(inflater.inflate(R.layout.card_space, parent, false));
        } else if(viewType==RecyclerItem.RecyclerItemType.Information.ordinal()) {
            return new HeaderViewHolder(inflater.inflate(R.layout.list_header, parent, false));
        } else if(viewType==RecyclerItem.RecyclerItemType.Index.ordinal()) {
            return new IndexViewHolder(inflater.inflate(R.layout.list_section, parent, false));
        } else if(viewType==RecyclerItem.RecyclerItemType.FileItem.ordinal()) {
            return new FileItemViewHolder(inflater.inflate(R.layout.list_fileitem, parent, false));
        } else {
            return new MediaItemViewHolder(inflater.inflate(R.layout.list_medialibrary2, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        int res = super.getItemViewType(position);
        if(res==-1) {
            RecyclerItem item = getItem(position);
            if(item!=null) {
                res = item.getType().ordinal();
            } else {
                res = -1;
            }
        }
        return res;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Runs the base binding first, then fills the row according to which holder class was
        // created for its view type.
        super.onBindViewHolder(holder, position);
        RecyclerItem item = getItem(position);
        if(holder instanceof FileItemViewHolder) {
            // A file holder whose payload is neither a FolderItem nor a FileViewItem is left with
            // whatever it showed before.
            if(item.getItem() instanceof FolderItem) {
                bindFolderItem((FileItemViewHolder)holder, item);
            } else if(item.getItem() instanceof FileViewItem) {
                bindFileItem((FileItemViewHolder)holder, item);
            }
        } else if(holder instanceof MediaItemViewHolder) {
            bindMediaItem((MediaItemViewHolder)holder, item);

        } else if(holder instanceof IndexViewHolder) {
            IndexViewHolder vh = (IndexViewHolder) holder;
            this.bindIndexHolder(vh, item);

        } else if(holder instanceof HeaderViewHolder) {
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            vh.imageIcon.setImageResource(R.drawable.ic_player_play_folder);
            vh.textName.setText(item.getTitle());
        }
    }

    /**
     * Matches by path only; a null track or a payload that is not an ITrack gives false.
     */
    private boolean isSameTrack(Track track, Object obj) {
        if(track!=null && obj instanceof ITrack) {
            return ((ITrack) obj).getPath().equals(track.getPath());
        }
        return false;
    }

    /**
     * The item must carry a MediaMetaInfo, or the cast fails; the title reads "artist - title", so
     * artist A with title B gives "A - B", only B gives "B", and neither gives an empty line.
     */
    private void bindMediaItem(MediaItemViewHolder holder, RecyclerItem item) {
        MediaMetaInfo info = (MediaMetaInfo)item.getItem();

        StringBuilder textTitle = new StringBuilder();
        if(info.artist!=null && info.artist.length()>0) {
            if(textTitle.length()>0) textTitle.append(" - ");
            textTitle.append(info.artist);
        }
        if(info.title!=null && info.title.length()>0) {
            if(textTitle.length()>0) textTitle.append(" - ");
            textTitle.append(info.title);
        }
        holder.textTitle.setText(textTitle.toString());
        holder.textContents.setText(info.getFileName());
        holder.textDuration.setText(MiscUtils.formatDuration(info.getDateModified()));

        // The cache-state icon stays visible until a local file for this source path exists.
        File file = Environments.getFileForSource(getContext(), info.getPath());
        if(file!=null && file.exists()) {
            holder.imageCacheState.setVisibility(View.GONE);
        } else {
            holder.imageCacheState.setVisibility(View.VISIBLE);
        }

        // Holders are reused, so bold text, the visualizer and any color filter left by a previous
        // row are cleared before the current track is checked.
        holder.textTitle.setTypeface(null, Typeface.NORMAL);
        holder.barVisualizerView.setVisibility(View.GONE);
        holder.imageView.clearColorFilter();

        holder.subLayout.setVisibility(View.VISIBLE);

        // For the playing track the fragment is given this row's visualizer view, so it must be
        // rebound whenever the row scrolls back into view.
        if(isSameTrack(fragment.getTrack(), item.getItem())) {
            holder.textTitle.setTypeface(null, Typeface.BOLD);
            fragment.setVisualizationView(holder.barVisualizerView);
            holder.barVisualizerView.setVisibility(View.VISIBLE);

        }
        String albumArt = MiscUtils.getAlbumArtUri(getContext(), info.getPath(), info.getAlbumArtPath());
        if(albumArt!=null) {
            String tag = (String) holder.imageView.getTag();
            // An unchanged tag means this URI is already shown or loading, so nothing is
            // restarted.
            if(tag==null || !tag.equals(albumArt)) {
                LogUtil.debug(logTag, tag+"->"+albumArt);
                holder.imageView.setTag(albumArt);

                // Cancelling first keeps a slow load for the row's previous URI from landing in
                // the recycled view.
                ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
                ImageLoader.getInstance().displayImage(albumArt,
                        holder.imageView, imageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                ImageView iv = (ImageView) view;
                                if (iv != null) {
                                    iv.setImageResource(R.drawable.album_noart);
                                    // Clearing the tag lets the next bind of this row try the load
                                    // again.
                                    iv.setTag(null);
                                }
                            }
                        });
            }
        } else {
            // Clearing the tag makes a later bind with real art start a fresh load.
            holder.imageView.setTag(null);
            holder.imageView.setImageResource(R.drawable.album_noart);

        }
    }

    /**
     * Returns the locale's long date for a parsable timestamp and the raw string otherwise, so
     * "abc" comes back as "abc".
     */
    private String formatDate(String event_date) {
        String strDate = event_date;
        try {
            Date date = isoDateFormat.parse(event_date);
            strDate = longDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strDate;
    }

    /**
     * The folder item's data must be a SkyDriveObject; folders and albums show their JSON count
     * with the formatted update date, and any other object shows "?" in place of the count.
     */
    private void bindFolderItem(FileItemViewHolder holder, RecyclerItem item) {
        FolderItem folderItem = (FolderItem)item.getItem();
        SkyDriveObject skyDriveObject = (SkyDriveObject)folderItem.getData();
        holder.imageIcon.setImageResource(folderItem.getIconResId());
        holder.textName.setText(folderItem.getTitle());
        if(skyDriveObject instanceof SkyDriveFolder) {
            int count = ((SkyDriveFolder) skyDriveObject).getCount();
            holder.textContents.setText(String.format(getContext().getString(R.string.item_count), count, formatDate(skyDriveObject.getUpdatedTime())));
        } else if(skyDriveObject instanceof SkyDriveAlbum) {
            int count = ((SkyDriveAlbum) skyDriveObject).getCount();
            holder.textContents.setText(String.format(getContext().getString(R.string.item_count), count, formatDate(skyDriveObject.getUpdatedTime())));
        } else {
            holder.textContents.setText(String.format(getContext().getString(R.string.item_count), "?", formatDate(skyDriveObject.getUpdatedTime())));
        }
    }

    /**
     * Unlike folders, the file line shows the raw updated time, not one run through formatDate,
     * then " - " and the size.
     */
    private void bindFileItem(FileItemViewHolder holder, RecyclerItem item) {
        FileViewItem fileViewItem = (FileViewItem)item.getItem();
        SkyDriveObject skyDriveObject = (SkyDriveObject)fileViewItem.getData();
        holder.imageIcon.setImageResource(R.drawable.ic_player_play_file);
        holder.textName.setText(fileViewItem.getTitle());
        holder.textContents.setText(skyDriveObject.getUpdatedTime()+" - "+skyDriveObject.getSize());
    }
}
