/*
 * Turns the cache list's RecyclerItems into grid cards for CachelistFragment. getItemViewType
 * picks a layout per item and onCreateViewHolder inflates spacer, index, rating header or item
 * holders. onBindViewHolder routes item cards to the album, artist or cache binder by the wrapped
 * object's class. Each binder resets the card's styling, then shows the card matching the
 * fragment's current track in bold and hands the fragment its visualizer view. Artwork loads
 * through the shared ImageLoader, with the ImageView tag remembering which URI the view already
 * shows, and a touch released on the header rating bar goes to the fragment's applyRating.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.HeaderViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.IndexViewHolder;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter.SpaceHolder;
import jp.co.melvovo.android.localplayer.core.bean.RatingHeaderInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem.RecyclerItemType;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class GridRecyclerAdapter extends BaseRecyclerViewAdapter<RecyclerItem> {
	private static final String TAG = GridRecyclerAdapter.class
			.getSimpleName();
	CachelistFragment fragment;
	private Setting setting;
	private LayoutInflater inflater;
	/**
	 * Shared by all three binders: memory and disk caching, a placeholder while loading, EXIF
	 * orientation applied, and RGB_565 bitmaps, which use two bytes per pixel instead of four.
	 */
	private DisplayImageOptions displayOptions;

	public GridRecyclerAdapter(CachelistFragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
		this.setting = new Setting(fragment.getActivity());

		this.inflater = LayoutInflater.from(fragment.getActivity());
		this.displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageOnLoading(R.drawable.no_album_art_grid).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder holder;
		// View types are RecyclerItemType ordinals, matching getItemViewType's fallback. Header
		// and Footer both become SpaceHolders with different layouts, and any type not listed here
		// gets an item card.
		if (viewType == RecyclerItemType.Header.ordinal()) {
			holder = new SpaceHolder(inflater.inflate(
					R.layout.cardview_header_item, parent, false));
		} else if (viewType == RecyclerItemType.Footer.ordinal()) {
			holder = new SpaceHolder(inflater.inflate(
					R.layout.cardview_footer_item, parent, false));
		} else if (viewType == RecyclerItemType.Index.ordinal()) {
			holder = new IndexViewHolder(inflater.inflate(
					R.layout.cardview_contacts_item_index, parent, false));
		} else if (viewType == RecyclerItemType.Rating.ordinal()) {
			holder = new RatingViewHolder(inflater.inflate(
					R.layout.cardview_info_ratingbar_item, parent, false));
			((RatingViewHolder) holder).ratingBar
					.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							final int action = event.getAction();
							// Masking with 0xff keeps only the action code, dropping the pointer
							// index bits.
							switch (action & 0xff) {
							case MotionEvent.ACTION_UP:
								fragment.applyRating((RatingBar) v);
								break;
							}
							// Returning false leaves the event to the RatingBar, so it still
							// handles the touch itself.
							return false;
						}
					});
		} else {
			holder = new ItemViewHolder(inflater.inflate(
					R.layout.cardview_contacts_item_1l1t, parent, false));
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);

		RecyclerItem item = getItem(position);

		// Item cards wrapping neither an AlbumInfo nor an ArtistInfo are bound as caches, so such
		// items must wrap a Cache.
		if (holder instanceof ItemViewHolder) {
			if (item.getItem() instanceof AlbumInfo) {
				bindAlbumItem((ItemViewHolder) holder, item);
			} else if (item.getItem() instanceof ArtistInfo) {
				bindArtistItem((ItemViewHolder) holder, item);
			} else {
				bindCacheItem((ItemViewHolder) holder, item);
			}
		} else if (holder instanceof IndexViewHolder) {
			bindIndexHolder((IndexViewHolder) holder, item);
		} else if (holder instanceof RatingViewHolder) {
			RatingViewHolder holder2 = (RatingViewHolder) holder;
			// A rating holder's item must wrap a RatingHeaderInfo.
			RatingHeaderInfo rh = (RatingHeaderInfo) item.getItem();
			holder2.ratingBar.setRating(rh.getRating());
		} else if (holder instanceof HeaderViewHolder) {
			HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
			headerViewHolder.imageIcon
					.setImageResource(R.drawable.widget_all_albums);
			headerViewHolder.textName.setText(item.getTitle());
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The base adapter's type takes precedence; only when it reports INVALID_TYPE is the
		// item's own type ordinal used, and a null item stays INVALID_TYPE.
		int r = super.getItemViewType(position);
		if (r == RecyclerView.INVALID_TYPE) {
			RecyclerItem item = getItem(position);
			r = item != null ? item.getType().ordinal()
					: RecyclerView.INVALID_TYPE;
		}
		return r;
	}

	private void bindAlbumItem(ItemViewHolder h, RecyclerItem item) {
		AlbumInfo albumInfo = (AlbumInfo) item.getItem();
		String albumName = albumInfo.album;
		// An album with a null name is shown as '#' followed by the unregistered label.
		if (albumName == null) {
			albumName = "#" + getContext().getString(R.string.unregistered);
		}

		h.title.setText(albumInfo.getTitle());
		// format_unique receives the album label first and the track count second.
		h.description.setText(String.format(getContext().getString(R.string.format_unique), albumName, albumInfo.trackCount));
		String albumArtPath = albumInfo.artwork;
		String albumArtFallbackPath = null;

		// Holders are recycled, so a bold title or visible visualizer left from an earlier binding
		// is cleared before the current-track check sets them again.
		h.title.setTypeface(null, Typeface.NORMAL);
		h.visualizerView.setVisibility(View.GONE);
		h.albumArt.clearColorFilter();
		if (isCurrentTrack(fragment.getTrack(), item.getItem())) {
			h.title.setTypeface(null, Typeface.BOLD);
			fragment.setVisualizationView(h.visualizerView);
			h.visualizerView.setVisibility(View.VISIBLE);
		}
		h.ratingBar.setRating(albumInfo.rating);

		String uri = MiscUtils.getAlbumArtUri(getContext(), albumArtPath,
				albumArtFallbackPath);
		// The tag holds the URI last requested for this view. An equal URI skips reloading, while
		// a new one cancels the view's pending load before starting another.
		if (uri != null) {
			String current = (String) h.albumArt.getTag();
			if (current == null || current.equals(uri) == false) {
				h.albumArt.setTag(uri);
				ImageLoader.getInstance().cancelDisplayTask(h.albumArt);
				ImageLoader.getInstance().displayImage(uri, h.albumArt, displayOptions,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String uri,
									View view, FailReason failReason) {
								ImageView imageView = (ImageView) view;
								if (imageView != null) {
									imageView
											.setImageResource(R.drawable.no_album_art_grid);
									// Clearing the tag after a failed load lets the next binding
									// of the same URI try again.
									imageView.setTag(null);
								}
							}
						});
			}
		} else {
			// Without an artwork URI the placeholder is shown and the tag cleared, so a later URI
			// is loaded.
			h.albumArt.setTag(null);
			h.albumArt.setImageResource(R.drawable.no_album_art_grid);
		}
	}

	private void bindArtistItem(ItemViewHolder h, RecyclerItem item) {
		StringBuilder sb = new StringBuilder();
		ArtistInfo artistInfo = (ArtistInfo) item.getItem();
		sb.append("(").append(artistInfo.albumCount).append("/").append(artistInfo.trackCount)
				.append(")");

		h.title.setText(artistInfo.getTitle());
		// format_total receives the track count first and the album count second.
		h.description
				.setText(String.format(getContext().getString(R.string.format_total)
						, artistInfo.trackCount, artistInfo.albumCount));
		String albumArtPath = artistInfo.artwork;
		String albumArtFallbackPath = null;

		h.title.setTypeface(null, Typeface.NORMAL);
		h.visualizerView.setVisibility(View.GONE);
		h.albumArt.clearColorFilter();
		if (isCurrentTrack(fragment.getTrack(), item.getItem())) {
			h.title.setTypeface(null, Typeface.BOLD);
			fragment.setVisualizationView(h.visualizerView);
			h.visualizerView.setVisibility(View.VISIBLE);
		}
		h.ratingBar.setRating(artistInfo.rating);

		String uri = MiscUtils.getAlbumArtUri(getContext(), albumArtPath,
				albumArtFallbackPath);
		if (uri != null) {
			String current = (String) h.albumArt.getTag();
			if (current == null || current.equals(uri) == false) {
				h.albumArt.setTag(uri);
				ImageLoader.getInstance().cancelDisplayTask(h.albumArt);
				ImageLoader.getInstance().displayImage(uri, h.albumArt, displayOptions,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String uri,
									View view, FailReason failReason) {
								ImageView imageView = (ImageView) view;
								if (imageView != null) {
									imageView
											.setImageResource(R.drawable.no_album_art_grid);
									imageView.setTag(null);
								}
							}
						});
			}
		} else {
			h.albumArt.setTag(null);
			h.albumArt.setImageResource(R.drawable.no_album_art_grid);
		}
	}

	private void bindCacheItem(ItemViewHolder h, RecyclerItem item) {
		Cache cache = (Cache) item.getItem();
		// The description joins the non-empty album and artist with ' - '. For album 'A' and
		// artist 'B' it is 'A - B', for only artist 'B' it is just 'B', and for neither it is
		// empty.
		StringBuilder sb = new StringBuilder();
		if (cache.getAlbum() != null && cache.getAlbum().length() > 0) {
			if (sb.length() > 0) {
				sb.append(" - ");
			}
			sb.append(cache.getAlbum());
		}
		if (cache.getArtist() != null && cache.getArtist().length() > 0) {
			if (sb.length() > 0) {
				sb.append(" - ");
			}
			sb.append(cache.getArtist());
		}
		h.title.setText(cache.getTitle());
		h.description.setText(sb.toString());

		h.title.setTypeface(null, Typeface.NORMAL);
		h.visualizerView.setVisibility(View.GONE);
		h.albumArt.clearColorFilter();
		if (isCurrentTrack(fragment.getTrack(), item.getItem())) {
			h.title.setTypeface(null, Typeface.BOLD);
			fragment.setVisualizationView(h.visualizerView);
			h.visualizerView.setVisibility(View.VISIBLE);
		}

		// Artwork is resolved from the track path, with the cache's album art path as the second
		// argument.
		String uri = MiscUtils.getAlbumArtUri(getContext(), cache.getPath(),
				cache.getAlbumArtPath());
		if (uri != null) {
			String current = (String) h.albumArt.getTag();
			if (current == null || current.equals(uri) == false) {
				h.albumArt.setTag(uri);
				ImageLoader.getInstance().cancelDisplayTask(h.albumArt);
				ImageLoader.getInstance().displayImage(uri, h.albumArt, displayOptions,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingFailed(String uri,
									View view, FailReason failReason) {
								ImageView imageView = (ImageView) view;
								if (imageView != null) {
									imageView
											.setImageResource(R.drawable.no_album_art_grid);
									imageView.setTag(null);
								}
							}
						});
			}
		} else {
			h.albumArt.setTag(null);
			h.albumArt.setImageResource(R.drawable.no_album_art_grid);
		}
	}


	/**
	 * An album matches on both artist and album name. An unnamed album (null or "#"-prefixed)
	 * matches only tracks with an empty album by the same artist. An artist entry is compared to
	 * the track's artist, and a cache is compared by path. A null track never matches.
	 */
	private boolean isCurrentTrack(Track track, Object obj) {
		if (track != null) {
			if (obj instanceof AlbumInfo) {
				AlbumInfo other = (AlbumInfo) obj;
				String otherartist = other.artist;
				String otheralbum = other.album;
				if (otheralbum == null || otheralbum.startsWith("#")) {
					if (MiscUtils.emptyToNull(track.getAlbum()) == null) {
						return TextUtils.equals(otherartist, track.getArtist());
					} else {
						return false;
					}
				}
				// Here otheralbum is non-null and has no '#' prefix; a track with a null album
				// fails the equals.
				return TextUtils.equals(otherartist, track.getArtist())
						&& otheralbum.equals((track.getAlbum()));
			} else if (obj instanceof ArtistInfo) {
				ArtistInfo other = (ArtistInfo) obj;
				String otheralbum = other.artist;
				// other.artist is dereferenced, so an ArtistInfo must carry a non-null artist
				// name; a null track artist gives false.
				return otheralbum.equals((track.getArtist()));
			} else if (obj instanceof Cache) {
				Cache other = (Cache) obj;
				// The track path must be non-null; a cache whose path is null simply does not
				// match.
				if (track.getPath().equals(other.getPath())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The injector class in this package assigns these package-private fields directly.
	 */
	static class ItemViewHolder extends RecyclerView.ViewHolder {
		ImageView albumArt;
		TextView title;
		TextView description;
		BarVisualizationView visualizerView;
		RatingBar ratingBar;
		View moreButton;

		public ItemViewHolder(View itemView) {
			super(itemView);
			// Fills every field from the inflated card, so a layout missing one of the ids fails
			// here, when the holder is created.
			ButterKnife.inject(this, itemView);
		}
	}

	/**
	 * ViewHolder for the rating header
	 */
	public static class RatingViewHolder extends RecyclerView.ViewHolder {
		public RatingBar ratingBar;

		public RatingViewHolder(View view) {
			super(view);
			// Looks up the view with id ratingBar1 and assigns it to ratingBar.
			ButterKnife.inject(this, view);
		}
	}
}
