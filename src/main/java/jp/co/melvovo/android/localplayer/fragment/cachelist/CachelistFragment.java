/*
 * Lists the cached media as a RecyclerView, filled by a CachelistLoader that runs either a
 * free-text query or a lookup for an album or artist passed in the arguments. From the list the
 * user can open, play, queue, rate, tag or delete items. Tapping an album or artist row opens
 * another SelectMainActivity layer, and tapping a track registers it for playback; a long press or
 * the overflow popup leads to the same play, add and rating handlers. The search view callbacks,
 * the loader and the saved-state bundle share queryText, the layout manager and the saved scroll
 * position. After each load, onSearchResultLoaded swaps the adapter and layout manager to fit the
 * result and then reapplies pending state, and bus events either reload the list or patch ratings
 * in place.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.kayosystem.android.quickaction.ActionItem;
import com.kayosystem.android.quickaction.QuickAction;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.SelectMainActivity;
import jp.co.melvovo.android.localplayer.activity.settings.MediaScanner;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.adapter.BaseRecyclerViewAdapter;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.ItemSelectionFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.IndexableRecylerView;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdateRatingEvent;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import org.lucasr.twowayview.ItemClickSupport;
import org.lucasr.twowayview.ItemSelectionSupport;

public class CachelistFragment extends ItemSelectionFragment
	implements LoaderManager.LoaderCallbacks<SearchResult> {
    static final String LOG_TAG = CachelistFragment.class.getSimpleName();
	/**
	 * Set in onCreate from the "type" and "object" arguments. When non-null, the fragment lists
	 * one album or artist: search and sorting are hidden and usesGridLayout returns true.
	 */
	RecyclerItem.IRecyclerItem mediaInfo;
	SearchView searchView;
	private MenuItem searchMenuItem;
	ItemSelectionSupport itemSelection;
	QuickAction actionMenu;
	RecyclerView.LayoutManager layoutManager;
	private RecyclerView.ItemDecoration itemDecoration;
	BaseRecyclerViewAdapter<RecyclerItem> adapter;
	/**
	 * True only while setSearchQuery expands the search item, so the text change caused by the
	 * expansion does not restart the loader.
	 */
	boolean suppressQuery;
	/**
	 * True only around programmatic clears of the query, so onQueryTextChange accepts the empty
	 * text that its length rule would otherwise reject.
	 */
	boolean collapsing;
	/**
	 * Kept across onCreateView calls, so the inflated hierarchy and its adapters are built only
	 * once per fragment instance.
	 */
	private View rootView;
	private View emptyView;
	private View loadingView;
	/**
	 * The most recent loader result; updateLayoutManager uses its extras to refill a newly created
	 * adapter of the other class.
	 */
	private SearchResult searchResult;
	/**
	 * Scroll state of the top-level list, captured when a search starts and applied after the next
	 * load that has no query.
	 */
	private Parcelable savedLayoutState;
	
	/**
	 * Returned by getTracker. Every action finishes the mode after it runs. Play, add, rating and
	 * delete act only on a non-empty selection; the tag and cover-art branches check only for
	 * null, and their helpers never return null.
	 */
	private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener(){

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = getActivity().getMenuInflater();
		    inflater.inflate(R.menu.playorder_context, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
	            case R.id.playorder_context_playselected:
					List<RecyclerItem> items =  getSelectedItems();
					if(items.size() > 0){
						replacePlayOrder(items.toArray(new RecyclerItem[0]));
					}
					mode.finish();
	                break;
	            case R.id.playorder_context_addselected:
					List<RecyclerItem> items2 =  getSelectedItems();
					if(items2.size() > 0){
						showAddOptions(items2.toArray(new RecyclerItem[0]));
					}
					mode.finish();
	                break;
	            case R.id.playorder_context_rating:
					List<RecyclerItem> items5 =  getSelectedItems();
					if(items5.size() > 0){
						showRatingDialog(items5);
					}
					mode.finish();
					break;
	            case R.id.playorder_context_editselected:
					String[] uris =  getSelectedUris();
					if(uris != null) {
						editTags(uris);
					}
					mode.finish();
					break;
	            case R.id.playorder_context_albumart:
					List<ITrack> tracks =  getSelectedTracks();
					if(tracks != null) {
						searchCoverArt(tracks.toArray(new ITrack[0]));
					}
					mode.finish();
					break;
	            case R.id.playorder_context_delselected_cache:
					List<RecyclerItem> items3 =  getSelectedItems();
					if(items3.size() > 0){
						confirmDeleteCache(items3.toArray(new RecyclerItem[0]));
					}
					mode.finish();
					break;
	        }
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			finishActionMode();
		}
		
	};
	
	/**
	 * Null means no search has been entered yet; after a clear it becomes "". onCreateLoader tests
	 * only for null, so "" still builds a query loader rather than a mediaInfo loader.
	 */
	String queryText = null;
	
	ItemSelector itemSelector = new ItemSelector(){

		@Override
		public List<RecyclerItem> selectItems(RecyclerItem itemInfo) {
			return null;
		}
		
	};
	
	/**
	 * Stores the pager position under "ARG_PAGE_POSITION"; no "type" is set, so the whole cache is
	 * listed.
	 */
	public static CachelistFragment newInstance(int position){
		Bundle args = new Bundle();
		args.putInt("ARG_PAGE_POSITION", position);
		CachelistFragment frg = new CachelistFragment();
		frg.setArguments(args);
		return frg;
	}
	
    /**
     * Uses the intent extras as arguments, so "type" and "object" extras like those built in the
     * item click handler make onCreate list that album or artist.
     */
    public static CachelistFragment newInstanceFromIntent(Intent intent) {
    	CachelistFragment fragment = new CachelistFragment();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }
	
	@Override
	public ItemSelectionSupport getItemSelection() {
		return itemSelection;
	}

	@Override
	public BaseRecyclerViewAdapter<RecyclerItem> getAdapter() {
		return adapter;
	}
	
	@Override
	public AbsListView.MultiChoiceModeListener getTracker() {
		return multiChoiceListener;
	}
	
	@Override
	public ItemSelector getItemSelector() {
		return itemSelector;
	}

	/**
	 * The first call inflates and wires the view. Later calls reuse rootView and detach it from
	 * its old parent first, because a view attached to one parent cannot be added to another.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		LogUtil.debug(LOG_TAG, "onCreateView #" + pageNumber);
		if(rootView != null) {
			if(rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(getLayoutResId(), container,
					false);
			
			emptyView = rootView.findViewById(R.id.empty);
			loadingView = rootView.findViewById(R.id.loading);
			recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.list);
			// Starts with a linear manager and a grid adapter; updateLayoutManager replaces both
			// to match the first result.
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setHasFixedSize(true);
			recyclerView.setLongClickable(true);
			// The same selection support is handed to every adapter that updateLayoutManager
			// creates later, so it must exist before any adapter.
			itemSelection =	ItemSelectionSupport.addTo(recyclerView);
			adapter = new GridRecyclerAdapter(this);
			adapter.setItemSelectionSupport(itemSelection);
			recyclerView.setAdapter(adapter);
	    	((IndexableRecylerView)recyclerView).setFastScrollEnabled(true);
			
			ItemClickSupport res = ItemClickSupport.addTo(recyclerView);
			res.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
				@Override
				public void onItemClick(RecyclerView parent, View view, int position, long id) {
					Log.d(LOG_TAG, "onItemClick:" + position);
					// While an action mode is open, taps toggle check marks instead of opening or
					// playing.
					if(getActionMode() != null) {
						toggleItemChecked(position);
					} else {
						RecyclerItem mi = (RecyclerItem) adapter.getItem(position);
						if(mi != null) {
							if(mi.getItem() instanceof AlbumInfo) {
								Intent nextLayer = new Intent(getActivity(), SelectMainActivity.class);
								nextLayer.putExtra("fragment.name", "fragment.name.cached");
								nextLayer.putExtra("type", "AlbumInfo");
								nextLayer.putExtra("object", (Parcelable) (AlbumInfo) mi.getItem());
								startActivity(nextLayer);
								// Saves scroll position and query before leaving, so
								// restoreSavedState can reapply them after a later load in this
								// fragment.
								setPendingArguments(getSavedState());
							} else if(mi.getItem() instanceof ArtistInfo) {
								Intent nextLayer = new Intent(getActivity(), SelectMainActivity.class);
								nextLayer.putExtra("fragment.name", "fragment.name.cached");
								nextLayer.putExtra("type", "ArtistInfo");
								nextLayer.putExtra("object", (Parcelable) (ArtistInfo) mi.getItem());
								startActivity(nextLayer);
								setPendingArguments(getSavedState());
							} else if(mi.getItem() instanceof Cache) {
								new RegisterPlayOrderTask(getActivity(), itemSelector).execute(mi);
							} else if(mi.getType() == RecyclerItem.RecyclerItemType.Index) {
								startSelection(position);
							}
						}
					}
				}
			});
	        res.setOnOptionClickListener(new ItemClickSupport.OnOptionClickListener(){
	            @Override
	            public boolean onOptionClick(RecyclerView parent, View view, int position, long id) {
	                boolean res = false;
	                // The popup opens only outside an action mode. Returning true consumes the
	                // click; the popup later reads the stored position back in setupQuickActions.
	                if(getActionMode() == null) {
		                actionMenu.setPosition(position);
		                actionMenu.show(view);

		                res = true;
	                }
	                return res;
	            }
	        });
	        res.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(RecyclerView parent, View view, int position,
						long id) {
					startSelection(position);
					return false;
				}
			});
	        rootView.findViewById(R.id.rescan).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new MediaScanner(getActivity()).execute();
				}
			});
	        // Quick actions are built once, together with the view, because actionMenu is used by
	        // the option-click listener above.
	        setupQuickActions();
		}

		return rootView;
	}
	
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// Paired with removeDragListener in onDetach, so the listener is registered only while the
    	// fragment is attached.
    	addDragListener(this);
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	removeDragListener(this);
    }

    @Override
    public void onStart() {
    	super.onStart();
    	// Default-bus registration is paired with onStop; the MyApplication bus is paired
    	// separately with onResume and onPause.
    	EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
    	super.onStop();
    	EventBus.getDefault().unregister(this);
    }
    
    /**
     * Public and overridable. Any replacement layout must still contain the empty, loading, list
     * and rescan ids that onCreateView looks up.
     */
    public int getLayoutResId() {
		return R.layout.common_grid;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only "AlbumInfo" and "ArtistInfo" set mediaInfo; any other type, or none, leaves it null
		// and the whole cache is listed.
		if(getArguments() != null){
			if(getArguments().containsKey("type")){
				String type = getArguments().getString("type");
				if("AlbumInfo".equals(type)){
					mediaInfo = (AlbumInfo) getArguments().getParcelable("object");
				} else if("ArtistInfo".equals(type)){
					mediaInfo = (ArtistInfo) getArguments().getParcelable("object");
				}
			}
		}
		initLoaderOnce();
        handler.sendEmptyMessage(101);
	}
	
    @Override
    public void onPause() {
    	super.onPause();
		LogUtil.debug(LOG_TAG, "onPause #" + this.pageNumber);
        MyApplication.getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
    	super.onResume();
		LogUtil.debug(LOG_TAG, "onResume #" + this.pageNumber);
        MyApplication.getEventBus().register(this);
    }

	@Override
	public void onDestroy() {
    	// Releases the loader before the base class tears the fragment down.
    	releaseLoader();
		super.onDestroy();
	}

	@Override
	public String getTitle(Context parent) {
		return parent.getString(R.string.c_cache);
	}

	private void showSoftInput(View targetView){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(searchView != null){
			imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	final void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(searchView != null){
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first so that repeated calls do not stack duplicate items;
		// suppressQuery is reset in case an earlier expansion left it set.
		menu.clear();
		inflater.inflate(R.menu.common_options, menu);
		suppressQuery = false;
		searchMenuItem = menu.findItem(R.id.menu_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftInput();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				final String previousText = queryText;
				// Accepts a change only if it differs from the previous text and is not
				// suppressed. Clearing to "" is taken only when collapsing, or when the previous
				// text was null or at most one character. For example, backspacing "ab" to "a"
				// reloads, and then "a" to "" reloads; selecting all of "ab" and deleting it is
				// ignored, so the "ab" results stay.
				if (!suppressQuery
						&& (collapsing ||
						previousText == null || previousText.length() <= 1 || !newText.isEmpty()) &&
						(previousText == null || !previousText.equals(newText))) {
					queryText = newText;
					restartLoaderIfStale();
				}
				return true;
			}
		});
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Clearing the query inside the collapsing window lets "" pass the filter, so the
				// unfiltered list reloads.
				collapsing = true;
				searchView.setQuery("", false);
				collapsing = false;
				return true;
			}
		});
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					showSoftInput(v.findFocus());
				} else {
					// Losing focus with an empty query collapses the search item instead of
					// leaving an empty box open.
					if (searchView.getQuery().length() == 0) {
						collapseSearchView();
					}
				}
			}
		});
		// The close button is looked up by resource name at runtime; if nothing is found, the
		// default close behaviour is left untouched.
		int searchCloseBtnRes = searchView.getContext().getResources()
				.getIdentifier("jp.co.melvovo.android.localplayer:id/search_close_btn", null, null);
		ImageView closeBtn = (ImageView) searchView.findViewById(searchCloseBtnRes);
		if(closeBtn != null) {
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears with collapsing set so that the empty query reloads, then keeps focus
					// in the box so the user can type again.
					collapsing = true;
					searchView.setQuery("", false);
					collapsing = false;
					if (!searchView.hasFocus()) {
						searchView.requestFocus();
					}
				}
			});
		}
		// When the menu is rebuilt while a search is active, the existing query is pushed back
		// into the new search view.
		if(hasQueryText()) {
			setSearchQuery(queryText);
		}
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// An album or artist listing hides search, sorting and the sp-mode item, and pins rescan
    	// to the action bar.
    	if(this.mediaInfo != null){
			menu.findItem(R.id.menu_search).setVisible(false); // 検索を消す
			menu.setGroupVisible(R.id.menu_sortorder, false);
			menu.findItem(R.id.menu_rescan).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_sp_mode).setVisible(false);
    	} else {
			if(hasQueryText() || mediaInfo != null) {
				menu.setGroupVisible(R.id.menu_sortorder, false);
			} else {
				menu.setGroupVisible(R.id.menu_sortorder, true);
				// The checked sort item mirrors the stored mode: 0 title, 1 artist, 2 album. Any
				// other value leaves none checked.
				switch(setting.getCacheCategoryMode()) {
					case 0:
						menu.findItem(R.id.menu_srt_title).setChecked(true);
						break;
					case 1:
						menu.findItem(R.id.menu_srt_artist).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.menu_srt_album).setChecked(true);
						break;
				}
			}
			// Inside the main activity the sp-mode item is hidden.
			if(isMainActivity()) {
				MenuItem item = menu.findItem(R.id.menu_sp_mode);
				if (item != null) {
					item.setVisible(false);
				}
			}
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean res = true;
        switch (item.getItemId()) {            
            case R.id.menu_srt_title:
                // Each sort choice stores the category mode and reloads; usesGridLayout and the
                // menu state read the same setting.
                setting.setCacheCategoryMode(0);
				restartLoaderIfStale();
                break;
            case R.id.menu_srt_artist:
                setting.setCacheCategoryMode(1);
				restartLoaderIfStale();
                break;
            case R.id.menu_srt_album:
                setting.setCacheCategoryMode(2);
				restartLoaderIfStale();
                break;
            case R.id.menu_rescan:
                // The rescan item calls startSelection with -1 rather than a row position.
                startSelection(-1);
                break;
		    case R.id.menu_sp_mode:
		        setting.setSelectedMainFragment(2);
                // View 2 (this list) is stored as the start view before restarting.
                restartActivity();
			    break;
            default:
                // Unhandled ids return false so that other menu handlers can process them.
                res = false;
                break;
        }
        return res;
    }

	private boolean hasQueryText(){
		return queryText != null && !queryText.isEmpty(); 
	}

	/**
	 * For example, mode 1 with no query and no mediaInfo gives false, so updateLayoutManager uses
	 * a grid if cache grid is enabled. Mode 2, any query, or an album or artist listing gives
	 * true, which selects the linear list.
	 */
	final boolean usesGridLayout() {
		return setting.getCacheCategoryMode() == 2 || hasQueryText() || mediaInfo != null;
	}
	
	@Override
	public void onPlaylistRegistered() {
		// After items are registered for playback, an active search is closed.
		if(hasQueryText()) {
			collapseSearchView();
		}
	}

	private void setSearchQuery(final String query){
		LogUtil.debug(LOG_TAG, "closeSearchView");

		// Scroll state is saved only when leaving the top level. Chained searches therefore keep
		// the position from before the first search.
		if(MiscUtils.isEmpty(queryText)) {
			// キャッシュの最上位ならスクロールポジションを保存
			savedLayoutState = layoutManager.onSaveInstanceState();
		}

		// The expansion happens with suppressQuery set. The following setQuery with submit then
		// triggers one reload through onQueryTextChange and hides the keyboard through
		// onQueryTextSubmit.
		suppressQuery = true;
		LogUtil.debug(LOG_TAG, "expandActionView=" + MenuItemCompat.expandActionView(searchMenuItem));
		suppressQuery = false;
		searchView.setQuery(query, true);
		searchView.clearFocus();
	}

	final void collapseSearchView() {
		LogUtil.debug(LOG_TAG, "closeSearchView");
		// The collapse clears the text through onMenuItemActionCollapse; the flag makes sure that
		// empty text passes the query filter.
		collapsing = true;
		LogUtil.debug(LOG_TAG, "collapseActionView=" + MenuItemCompat.collapseActionView(searchMenuItem));
		collapsing = false;
	}
    
	public void applyRating(final RatingBar ratingBar) {
        // Posted to the handler so the setting change and reload run after the current callback
        // returns.
        handler.post(new Runnable(){
            @Override
            public void run() {
            	// For example, mode 2 with no query updates the album rating, and mode 1 with no
            	// query updates the artist rating. Any query updates the song rating. A mode
            	// outside 0..2 returns before any reload.
            	int order = setting.getCacheCategoryMode();
            	// In the grouped layout the rating filters albums; a search result filters tracks.
            	if(usesGridLayout() && !hasQueryText()) {
            		// アーティストグループ表示で検索・アルバム
            		setting.setAlbumRating(ratingBar.getRating());
                	restartLoaderIfStale();
            	} else {
            		if (order < 0 || order >= 3) {
            			return;
            		}
            		if (order == 0 || hasQueryText()) {
            			setting.setSongRating(ratingBar.getRating());
            		} else if (order == 1) {
            			setting.setArtistRating(ratingBar.getRating());
            		} else if (order == 2) {
            			setting.setAlbumRating(ratingBar.getRating());
            		}
                	restartLoaderIfStale();
            	}
            }
        });
	}
	
	private void updateLayoutManager() {
		// The grid branch runs only when usesGridLayout is false and cache grid is enabled; every
		// other case gets a vertical linear list with dividers.
		if(!usesGridLayout()
				&& setting.isEnableCacheGrid()) {
			// Keeps the span count of a previous grid manager, otherwise starts at 3 until the
			// first layout pass sets the real count.
			int spancount = 3;
			if(layoutManager instanceof GridLayoutManager) {
				spancount = ((GridLayoutManager) layoutManager).getSpanCount();
			}
			layoutManager = new GridLayoutManager(getActivity(), spancount);
			if(itemDecoration != null) {
				recyclerView.removeItemDecoration(itemDecoration);
				itemDecoration = null;
			}
			// After the next layout, the span count becomes ceil(width / column width), for
			// example ceil(1080 / 320) = 4. The listener removes itself so this runs only once.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
			        new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						int size = (int) Math.ceil((float)recyclerView.getMeasuredWidth() / (float) getActivity().getResources().getDimension(R.dimen.grid_column_width));
						((GridLayoutManager)layoutManager).setSpanCount(size);
					}
			});
			((GridLayoutManager) layoutManager).setSpanSizeLookup(
					new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							// MediaItem rows take one cell; every other view type, such as an
							// index header, spans the whole row.
							return (adapter.getItemViewType(position) == RecyclerItem.RecyclerItemType.MediaItem.ordinal()) ? 1
									: ((GridLayoutManager) layoutManager).getSpanCount();
						}
					});
			// The adapter is replaced only when its class does not fit the layout, then refilled
			// from the last result so no reload is needed.
			if(!(adapter instanceof GridRecyclerAdapter)) {
				this.adapter = new GridRecyclerAdapter(this);
				adapter.setItemSelectionSupport(itemSelection);
				if(searchResult != null){
					adapter.setItems(searchResult.extras);
				}
				recyclerView.setAdapter(adapter);
			}
		} else {
			layoutManager = new LinearLayoutManager(getActivity());
			// The divider is added once and reused; the grid branch removes it and sets the field
			// to null.
			if(itemDecoration == null) {
				itemDecoration = new DividerItemDecoration(getActivity(), 1);
				recyclerView.addItemDecoration(itemDecoration);
			}
			((LinearLayoutManager)layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
			if(!(adapter instanceof ListRecyclerAdapter)) {
				this.adapter = new ListRecyclerAdapter(this);
				adapter.setItemSelectionSupport(itemSelection);
				if(searchResult != null){
					adapter.setItems(searchResult.extras);
				}
				recyclerView.setAdapter(adapter);
			}
		}
		// The layout manager is set last, so restoreSavedState in onSearchResultLoaded applies its
		// state to the manager now in use.
		recyclerView.setLayoutManager(layoutManager);
	}

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        LogUtil.debug(LOG_TAG, "CachelistState onCreateLoader");
        CachelistLoader loader = null;
        // A non-null query, even "", takes priority over mediaInfo.
        if (queryText != null) {
            loader = new CachelistLoader(getActivity(), queryText);
        } else {
            loader = new CachelistLoader(getActivity(), mediaInfo);
        }
        // forceLoad is called here, so the load starts as soon as the loader is created.
        loader.forceLoad();
        return loader;
    }

	@Override
	public void onLoadFinished(Loader<SearchResult> loader, SearchResult items) {
		onSearchResultLoaded(loader, items);
	}
	
	public void onSearchResultLoaded(Loader<SearchResult> loader, SearchResult items) {
		LogUtil.debug(LOG_TAG, "onLoadFinished: #" + pageNumber + " " + items.items.size());
		// The order matters: the adapter is filled first, then the layout is chosen for the new
		// result, then pending state is restored onto the new layout manager, and only then is the
		// top-level scroll position restored.
		loadingView.setVisibility(View.GONE);
		this.searchResult = items;
		adapter.setItems(items.extras);
		// A result that is empty but truncated still shows the list instead of the empty view.
		if(items.items.size() <= 0 && !items.truncated) {
			// アイテムが0の場合はempty viewを表示する
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		}
		((IndexableRecylerView)recyclerView).setIndexAdapter(items);
		updateLayoutManager();
        restoreSavedState();

		if(MiscUtils.isEmpty(queryText) && savedLayoutState != null) {
			// スクロールポジションを復元
			layoutManager.onRestoreInstanceState(savedLayoutState);
			savedLayoutState = null;
		}

        handler.sendEmptyMessage(101);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Nothing is held from the loader, so a reset needs no cleanup.
		Log.d("TAG", "CachelistState onLoaderReset");
	}

    public void onEvent(UpdateCacheEvent event) {
    	// A refresh reloads on the handler's thread; otherwise the handler only receives message
    	// 101.
    	if(event.isNeedsRefresh()){
            handler.post(new Runnable() {
				@Override
				public void run() {
					restartLoaderIfStale();
				}
			});
    	} else {
    		handler.sendEmptyMessage(101);
    	}
    }

    public void onEvent(UpdateRatingEvent event) {
    	// Patches ratings in place instead of reloading. Each matched item is removed from the
    	// event's own collection, so the loop stops once every item has been found. That
    	// collection is emptied as a side effect.
    	if(adapter != null && adapter.getItems() != null){
	        if (event.getItems() != null) {
	        	for (RecyclerItem item : adapter.getItems()) {
	    			if (event.getItems().contains(item)) {
	    				if(item.getItem() instanceof Cache){
	    					((Cache)item.getItem()).setRating(event.getRating());
	    				} else if(item.getItem() instanceof AlbumInfo){
	    					((AlbumInfo)item.getItem()).rating = event.getRating();
	    				} else if(item.getItem() instanceof ArtistInfo){
	    					((ArtistInfo)item.getItem()).rating = event.getRating();
	    				}
	                    event.getItems().remove(item);
	                    if (event.getItems().size() == 0) {
	                        break;
	                    }
	                }
	            }
	        } else if (event.getKeys() != null) {
	        	// Key matching compares only Cache items, using cache.getPath().
	        	for (RecyclerItem item : adapter.getItems()) {
	    			if(item.getItem() instanceof Cache){
	    				Cache cache = ((Cache)item.getItem());
		    			if (event.getKeys().contains(cache.getPath())) {
		    				cache.setRating(event.getRating());
		                    event.getKeys().remove(cache.getPath());
		                    if (event.getKeys().size() == 0) {
		                        break;
		                    }
		                }
	    			}
	            }
	        }
	        // Message 103 is sent whenever the adapter has items, whether or not anything matched.
	        handler.sendEmptyMessage(103);
    	}
    }

	/**
	 * Cache items are added as they are. Album and artist items are expanded into new Cache
	 * objects, one per row, by querying the cache index with the loader's hint, so the list
	 * follows selection order and then the hint's sort order. Each cursor is closed in finally
	 * before the next item.
	 */
	final List<ITrack> getSelectedTracks() {
		List<ITrack> list = new ArrayList<>();
		for(RecyclerItem res : getSelectedItems()) {
			Cursor cursor = null;
			try {
				CachelistLoader.SearchHint hint = null;
				if (res.getItem() instanceof AlbumInfo) {
					hint = CachelistLoader.hintForAlbum(getActivity(), setting, (AlbumInfo) res.getItem());
				} else if (res.getItem() instanceof ArtistInfo) {
					hint = CachelistLoader.hintForArtist(getActivity(), setting, (ArtistInfo) res.getItem());
				} else if (res.getItem() instanceof Cache) {
					list.add((Cache) res.getItem());
				}

				if (hint != null) {
					cursor = getActivity().getContentResolver()
							.query(PlayOrderContentProvider.cacheIndexUri,
									new String[]{
											"f_title",
											"f_artist",
											"f_album",
											"f_albumart",
											"f_uri"
									},
									hint.whereClause, hint.whereArgs.toArray(new String[0]), hint.sortOrder);
					if (cursor != null && cursor.moveToFirst()) {
						do {
							Cache cache = new Cache();
							cache.setTitle(cursor.getString(0));
							cache.setArtist(cursor.getString(1));
							cache.setAlbum(cursor.getString(2));
							cache.setPath(cursor.getString(3));
							cache.setUri(cursor.getString(4));
							list.add(cache);
						} while (cursor.moveToNext());
					}
				}
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return list;
	}

	/**
	 * Collects one string per track: the path of each selected Cache, and the f_uri column of
	 * every indexed row for selected albums and artists. The result is never null and may be
	 * empty.
	 */
	final String[] getSelectedUris() {
		List<String> list = new ArrayList<>();
		for(RecyclerItem res : getSelectedItems()) {
			Cursor cursor = null;
			try {
				CachelistLoader.SearchHint hint = null;
				if (res.getItem() instanceof AlbumInfo) {
					hint = CachelistLoader.hintForAlbum(getActivity(), setting, (AlbumInfo) res.getItem());
				} else if (res.getItem() instanceof ArtistInfo) {
					hint = CachelistLoader.hintForArtist(getActivity(), setting, (ArtistInfo) res.getItem());
				} else if (res.getItem() instanceof Cache) {
					list.add(((Cache) res.getItem()).getPath());
				}

				if (hint != null) {
					cursor = getActivity().getContentResolver()
							.query(PlayOrderContentProvider.cacheIndexUri,
									new String[]{
											"f_uri"
									},
									hint.whereClause, hint.whereArgs.toArray(new String[0]), hint.sortOrder);
					if (cursor != null && cursor.moveToFirst()) {
						do {
							list.add(cursor.getString(0));
						} while (cursor.moveToNext());
					}
				}
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
		}
		return list.toArray(new String[0]);
	}

	private void setupQuickActions() {
		ActionItem playItem = new ActionItem(R.id.playorder_context_playselected, getString(R.string.playselected), getResources().getDrawable(R.drawable.ic_menu_playselected));
		ActionItem addItem = new ActionItem(R.id.playorder_context_addselected, getString(R.string.addselected), getResources().getDrawable(R.drawable.ic_menu_addselected));
		ActionItem ratingItem = new ActionItem(R.id.playorder_context_rating, getString(R.string.c_rating), getResources().getDrawable(R.drawable.ic_menu_rating));
		ActionItem searchItem = new ActionItem(R.id.menu_search, getString(R.string.menu_search), getResources().getDrawable(R.drawable.ic_menu_search));
		
		// The four actions share their ids with the context menu, so onItemClick below can
		// dispatch them the same way.
		actionMenu = new QuickAction(getActivity(), 0);
		actionMenu.addActionItem(playItem);
		actionMenu.addActionItem(addItem);
		actionMenu.addActionItem(ratingItem);
		actionMenu.addActionItem(searchItem);
		actionMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener(){
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Reads back the row position that onOptionClick stored before showing the popup.
				int index = source.getPosition();
                RecyclerItem resolveInfo = (RecyclerItem) adapter.getItem(index);
                if(resolveInfo == null){
                	return;
                }
                if(actionId == R.id.playorder_context_playselected) {
                	replacePlayOrder(new RecyclerItem[]{resolveInfo});
                } else if(actionId == R.id.playorder_context_addselected) {
                	showAddOptions(new RecyclerItem[]{resolveInfo});
                } else if(actionId == R.id.playorder_context_rating) {
                	List<RecyclerItem> list = new ArrayList<RecyclerItem>();
                	list.add(resolveInfo);
                	showRatingDialog(list);
                } else if(actionId == R.id.menu_search){
                	if(resolveInfo.getItem() instanceof AlbumInfo){
                		AlbumInfo albumInfo = (AlbumInfo)resolveInfo.getItem();
                		// For albums and artists, an artist name that is null or starts with "#"
                		// starts no search; Cache items are not checked this way.
                		if(albumInfo.artist != null && !albumInfo.artist.startsWith("#")) {
	                		setSearchQuery("artist:" + albumInfo.artist + "\"");
                		}
                	} else if(resolveInfo.getItem() instanceof ArtistInfo){
                		ArtistInfo artistInfo = (ArtistInfo)resolveInfo.getItem();
                		if(artistInfo.artist != null && !artistInfo.artist.startsWith("#")) {
                			setSearchQuery("artist:" + artistInfo.artist + "\"");
                		}
                	} else if(resolveInfo.getItem() instanceof Cache){
                		Cache cache = (Cache)resolveInfo.getItem();
                		setSearchQuery("artist:" + cache.getArtist() + "\"");
                	}
                }
			}
		});
	}

	@Override
	public boolean clearSelection(){
		// Returns true when it closed an active search and reloaded, telling the caller the
		// request was handled; otherwise false.
		if(hasQueryText()) {
			collapseSearchView();
			restartLoaderIfStale();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Bundle getSavedState(){
		Log.d(LOG_TAG, "onSaveState #" + this.pageNumber);
		Bundle args = new Bundle();
		// Saves the layout state under "layoutManager", a non-blank query under "queryText", and
		// the top-level position under "layoutManager.savePosition"; restoreSavedState reads the
		// same keys.
		if(layoutManager != null){
			Parcelable rvstate = layoutManager.onSaveInstanceState();
			args.putParcelable("layoutManager", rvstate);
		}
		if(!MiscUtils.isBlank(queryText)){
			args.putString("queryText", queryText);
		}
		if(savedLayoutState != null) {
			args.putParcelable("layoutManager.savePosition", savedLayoutState);
		}
		return args;
	}

	private void restoreSavedState(){
		LogUtil.debug(LOG_TAG, "restoreSavedState #" + this.pageNumber);
		// Pending arguments are taken here, when the list reloads. The layout state is applied to
		// the current manager, and the query overwrites queryText.
		Bundle args = takePendingArguments();
		String bkQueryText = this.queryText;
		if(args != null){
			if(args.containsKey("layoutManager")){
				layoutManager.onRestoreInstanceState((Parcelable) args.getParcelable("layoutManager"));
			}
			if(args.containsKey("queryText")){
				this.queryText = args.getString("queryText");
			}
			// With pending arguments present, a missing saved position clears savedLayoutState;
			// with none, the field is left as it is.
			if(args.containsKey("layoutManager.savePosition")) {
				savedLayoutState = args.getParcelable("layoutManager.savePosition");
			} else {
				savedLayoutState = null;
			}
		}
	}
}
