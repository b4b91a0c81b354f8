/*
 * Backs an editable list of tracks, built on the ListViewAnimations ArrayAdapter, whose elements
 * are RecyclerItems each wrapping an ITrack. getView inflates item_play_order, caches the row's
 * child views in a ViewHolder kept in the row's tag, and fills in the title, an artist and album
 * line, the path's URI scheme and a formatted time value. It also loads cover art through
 * Universal Image Loader. Selection is stored on the RecyclerItems themselves: the check methods
 * flip each item's selected flag and call notifyDataSetChanged so rows rebind. Row ids come from
 * item hash codes and are declared stable.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nhaarman.listviewanimations.ArrayAdapter;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;
import android.widget.TextView;

public class EditListAdapter extends ArrayAdapter {
    private static final String TAG = EditListAdapter.class.getSimpleName();
    /**
     * Needed by MiscUtils.getImageUrl when each row works out its cover URL.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Shared by all rows: memory and disk caching, default_cover while loading, EXIF orientation
     * applied, and RGB_565 bitmaps, which take two bytes per pixel instead of ARGB_8888's four.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Routed through getRecyclerItem, so a position out of range gives null.
     */
    @Override
    public Object getItem(int i) {
        return getRecyclerItem(i);
    }

    public EditListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.default_cover)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * An out-of-range position is ignored; otherwise the item's title is logged and its flag set
     * before the list refreshes.
     */
    public void setItemChecked(int position, boolean checked) {
        if (position >= 0 && position < getCount()) {
            RecyclerItem item = getRecyclerItem(position);
            LogUtil.log(TAG, "item:" + item.getTitle());
            item.setSelected(checked);
            notifyDataSetChanged();
        }
    }

    public void uncheckItem(int position) {
        if (position >= 0 && position < getCount()) {
            RecyclerItem item = getRecyclerItem(position);
            item.setSelected(false);
            notifyDataSetChanged();
        }
    }

    /**
     * Clears every item's flag first and notifies once, so the whole list refreshes in a single
     * pass.
     */
    public void clearSelection() {
        for (int i=0; i<getCount(); i++) {
            RecyclerItem item = getRecyclerItem(i);
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * The cast assumes every stored element is a RecyclerItem; any other element throws
     * ClassCastException.
     */
    public RecyclerItem getRecyclerItem(int position) {
        RecyclerItem item;
        if (position >= 0 && position < getCount()) {
            item = (RecyclerItem) super.getItem(position);
        } else {
            item = null;
        }
        return item;
    }

    public int getCount() {
        return super.getCount();
    }

    /**
     * The id is the RecyclerItem's hashCode, so items with equal hash codes share an id; because
     * hasStableIds returns true, an item's hash code must not change while it is in the list.
     */
    public long getItemId(int position) {
        RecyclerItem item = getRecyclerItem(position);
        return item.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EditListAdapter.ViewHolder holder;
        // A new row is inflated and its views looked up only once; a recycled row gets its holder
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_play_order, parent, false);
            holder = new EditListAdapter.ViewHolder(this, (View)convertView);
            convertView.setTag(holder);
        } else {
            holder = (EditListAdapter.ViewHolder) convertView.getTag();
        }

        RecyclerItem item = getRecyclerItem(position);
        // The wrapped object must implement ITrack, or this cast throws.
        ITrack info = (ITrack) item.getItem();

        LogUtil.log(TAG, info.getTitle2() + ":" + getItemId(position));
        // Joins the non-empty parts with " - ": artist "A" and album "B" give "A - B", only album
        // "B" gives "B", and neither gives an empty line.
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
        Uri uri = Uri.parse(info.getPath());
        String scheme = uri.getScheme();
        holder.titleText.setText(info.getTitle2());
        holder.contentsText.setText(sb.toString());
        holder.schemeText.setText(scheme);
        holder.durationText.setText(MiscUtils.formatDuration(info.getDateModified()));

        // A null URL means no image source, so the default cover is shown directly in the else
        // branch.
        String url = MiscUtils.getImageUrl(context, info.getPath(), info.getAlbumArtPath());
        if (url != null) {
            // The tag holds the URL last requested for this view. If it is unchanged, the reload
            // is skipped so a rebind does not flicker. If it differs, the pending load is
            // cancelled so an image meant for the row's old position does not land in it.
            String thumb = (String) holder.imageView.getTag();
            if (thumb == null || !thumb.equals(url)) {
                holder.imageView.setTag(url);
                ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
                ImageLoader.getInstance().displayImage(url, holder.imageView, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On failure the default cover is set and the tag cleared, so the next
                        // bind requests the URL again.
                        ImageView image = (ImageView)view;
                        if (image != null) {
                            image.setImageResource(R.drawable.default_cover);
                            image.setTag(null);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedimage) {
                    }
                });
            }
        } else {
            holder.imageView.setTag(null);
            holder.imageView.setImageResource(R.drawable.default_cover);
        }

        return convertView;
    }

    /**
     * Holds the row's child views so each bind avoids findViewById; built once per inflated row
     * and kept in the row's tag.
     */
    public static class ViewHolder {
        TextView titleText;
        TextView contentsText;
        TextView schemeText;
        TextView durationText;
        ImageView imageView;
        final EditListAdapter adapter;

        public ViewHolder(EditListAdapter adapter, View view) {
            this.adapter = adapter;
            this.titleText = (TextView)view.findViewById(R.id.textTitle);
            this.contentsText = (TextView)view.findViewById(R.id.textContents);
            this.schemeText = (TextView) view.findViewById(R.id.schemeText);
            this.durationText = (TextView)view.findViewById(R.id.textDuration);
            this.imageView = (ImageView)view.findViewById(R.id.imageView);
        }
    }
}
