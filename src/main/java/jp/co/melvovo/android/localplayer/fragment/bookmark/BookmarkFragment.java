/*
 * Shows bookmarks in a list and plays one when it is tapped. A loader started in onCreate produces
 * a SearchResult, and its extras feed the adapter. The root view is built once and reused whenever
 * the fragment's view is recreated. A tap hands the tapped item to RegisterPlayOrderTask without
 * saving the result as a playlist.
 */
package jp.co.melvovo.android.localplayer.fragment.bookmark;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.bean.SearchResult;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.core.view.ObservableRecyclerView;
import jp.co.melvovo.android.localplayer.media.ItemSelector;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemClickSupport;

/**
 * The bookmarks saved from the now-playing page; a tap plays the bookmarked span (its position and
 * duration) in place of the play order.
 */
public class BookmarkFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<SearchResult> {
    static final String TAG = BookmarkFragment.class.getSimpleName();
    private View rootView;
    /**
     * Created with the view in onCreateView, then used by both the click handler and
     * onLoadFinished.
     */
    BookmarkAdapter adapter;

    private ItemSelector itemSelector = new ItemSelector() {
        @Override
        public List<RecyclerItem> selectItems(RecyclerItem item) {
            return null;
        }
    };

    /**
     * Stores the page index in the arguments Bundle under ARG_PAGE_POSITION, which the framework
     * keeps when it recreates the fragment.
     */
    public static BookmarkFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE_POSITION", page);
        BookmarkFragment f = new BookmarkFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLoaderOnce();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // A view can have only one parent, so a reused root view is first detached from its
        // previous container before it is returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // Everything in this branch runs only on the first call; the adapter and the click
            // listener then live as long as rootView does.
            rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.id_recycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
            adapter = new BookmarkAdapter(this);
            recyclerView.setAdapter(adapter);
            ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                    new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView parent, View view, int position,
                                long id) {
                            RecyclerItem item = adapter.getItem(position);
                            // Positions with no item behind them are ignored.
                            if (item != null) {
                                RegisterPlayOrderTask task = new RegisterPlayOrderTask(
                                        getActivity(), itemSelector, null, RegisterType.Replace);
                                task.setSavePlaylist(false);
                                task.execute(item);
                            }
                        }
                    });
        }
        return rootView;
    }

    @Override
    public String getTitle(Context context) {
        // The title is the side-menu string, so it matches the menu entry.
        return context.getString(R.string.sidemenu_menu_bookmark);
    }

    @Override
    public Loader<SearchResult> onCreateLoader(int id, Bundle args) {
        BookmarkLoader loader = new BookmarkLoader(getActivity());
        // forceLoad begins the load as soon as the loader is created.
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<SearchResult> loader, SearchResult data) {
        LogUtil.debug(TAG, "onLoadFinished: " + data.extras.size());
        // The adapter's items are replaced wholesale from data.extras, and the whole list is
        // redrawn; the log line above reports that same count.
        adapter.setItems(data.extras);
        adapter.notifyDataSetChanged();
    }

    /**
     * Nothing is cleared on reset, so the adapter keeps showing the last loaded bookmarks.
     */
    @Override
    public void onLoaderReset(Loader<SearchResult> loader) {
    }
}
