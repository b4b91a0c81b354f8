/*
 * Shows bookmarks in a RecyclerView. Header and Footer types get spacer rows, and every other type
 * gets a BookmarkItemHolder showing the title, a line with the original title, time range and file
 * name, and album art. View types come from the base adapter first and otherwise from each
 * RecyclerItem's type ordinal. Album art loads asynchronously through the shared ImageLoader. The
 * ImageView's tag records the URL last requested, so recycled rows neither reload the same image
 * nor keep one meant for another item.
 */
package jp.co.melvovo.android.localplayer.fragment.bookmark;

import android.graphics.Bitmap;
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

import java.text.DateFormat;

import butterknife.ButterKnife;
import butterknife.InjectView;
import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class BookmarkAdapter extends
		BaseRecyclerViewAdapter<RecyclerItem> {
	private static final String logTag = BookmarkAdapter.class
			.getSimpleName();
	private LayoutInflater inflater;
	private BookmarkFragment fragment;
	private DisplayImageOptions options;
	private DateFormat dateFormat;

	public BookmarkAdapter(BookmarkFragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(fragment.getActivity());
		// Images are cached in memory and on disk, show nowprinting while loading, follow EXIF
		// orientation, and decode as RGB_565 at two bytes per pixel.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageOnLoading(R.drawable.nowprinting)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		dateFormat = android.text.format.DateFormat
				.getLongDateFormat(fragment.getActivity());
	}

	@Override
	public int getItemViewType(int position) {
		// The base class returns -1 for positions it does not type itself; only then is the item's
		// type ordinal used, which is what onCreateViewHolder compares against.
		int type = super.getItemViewType(position);
		if (type == -1) {
			RecyclerItem item = getItem(position);
			if (item != null) {
				return item.getType().ordinal();
			}
		}
		return type;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		if (viewType == RecyclerItem.RecyclerItemType.Header.ordinal()) {
			return new SpaceHolder(inflater.inflate(
					R.layout.listview_group, parent, false));
		} else if (viewType == RecyclerItem.RecyclerItemType.Footer.ordinal()) {
			return new SpaceHolder(inflater.inflate(
					R.layout.fixed_footerview, parent, false));
		} else {
			return new BookmarkItemHolder(inflater.inflate(
					R.layout.listview_bookmark_item, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		RecyclerItem item = getItem(position);
		if (item != null) {
			if (holder instanceof BookmarkItemHolder) {
				bindBookmarkItem((BookmarkItemHolder) holder, item);
			} else if (holder instanceof IndexViewHolder) {
				bindIndexHolder((IndexViewHolder) holder, item);
			} else if (holder instanceof HeaderViewHolder) {
				HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
				viewHolder.imageIcon.setImageResource(R.drawable.bookmark);
				viewHolder.textName.setText(item.getTitle());
			}
		}
	}

	private void bindBookmarkItem(BookmarkItemHolder holder, RecyclerItem item) {
		// Expects a MediaMetaInfo payload whose tag is a String; BookmarkLoader fills the tag from
		// f_orig_title and the path from f_albumart.
		MediaMetaInfo info = (MediaMetaInfo) item.getItem();
		holder.textName.setText(info.getTitle());
		String orig = (String)info.getTag();
		String nowposition = MiscUtils.getFileName(info.getPath());
		// The end time is dateAdded plus dateModified; for example, dateAdded 60000 and
		// dateModified 15000 display as formatTime(60000) and formatTime(75000).
		holder.textContents.setText(String.format("%s [%s - %s] - %s", orig,
				MiscUtils.formatTime(info.getDateAdded()),
				MiscUtils
						.formatTime(info.getDateAdded() + info.getDateModified()), nowposition));

		String artUrl = MiscUtils.getAlbumArtUrl(getContext(), info.getPath(), info.getAlbumArtPath());
		if (artUrl != null) {
			boolean different = true;
			// A rebind with the same URL as the tag skips cancelling and reloading, so the row
			// keeps the image it already shows.
			String tag = (String) holder.imageIcon.getTag();
			if (tag != null && tag.equals(artUrl)) {
				different = false;
			}
			if (different) {
				// Setting the tag first and cancelling any pending task for this view keeps a
				// recycled row from receiving the image requested for its previous item.
				holder.imageIcon.setTag(artUrl);
				ImageLoader.getInstance().cancelDisplayTask(holder.imageIcon);
                ImageLoader.getInstance()
                        .displayImage(artUrl, holder.imageIcon, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                // On failure the placeholder returns and the tag is cleared, so
                                // the next bind treats the same URL as new and tries again.
                                ImageView image = (ImageView)view;
                                if (image != null) {
                                    image.setImageResource(R.drawable.nowprinting);
                                    image.setTag(null);
                                }
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          Bitmap loadedImage) {
                            }
                        });
			}
		} else {
			// Clearing the tag here means any art URL later bound to this recycled view counts as
			// different.
			holder.imageIcon.setTag(null);
			holder.imageIcon.setImageResource(R.drawable.nowprinting);
		}
	}
	
	static class BookmarkItemHolder extends RecyclerView.ViewHolder {
		@InjectView(R.id.imageIcon)
		ImageView imageIcon;
		@InjectView(R.id.textName)
		TextView textName;
		@InjectView(R.id.textContents)
		TextView textContents;

		public BookmarkItemHolder(View itemView) {
			super(itemView);
			// Fills the three @InjectView fields from itemView, so a missing id fails when the row
			// is created rather than when it is bound.
			ButterKnife.inject(this, itemView);
		}
	}	
}
