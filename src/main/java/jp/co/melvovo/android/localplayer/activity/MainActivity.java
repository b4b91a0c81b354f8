package jp.co.melvovo.android.localplayer.activity;

import android.accounts.AccountManager;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.tagedit.EditTagActivity;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.ViewMediaController;
import jp.co.melvovo.android.localplayer.core.activity.NavigationActivity;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.fragment.albumart.AlbumArtFragment;
import jp.co.melvovo.android.localplayer.fragment.cachelist.CachelistFragment;
import jp.co.melvovo.android.localplayer.fragment.localfile.LocalFileFragment;
import jp.co.melvovo.android.localplayer.fragment.playlist.PlaylistFragment;
import jp.co.melvovo.android.localplayer.fragment.playorder.PlayOrderFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.googledrive.GoogleDriveFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkydriveFragment;
import jp.co.melvovo.android.localplayer.media.RegisterPlayOrderTask;
import jp.co.melvovo.android.localplayer.media.RegisterType;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent;
import jp.co.melvovo.android.localplayer.service.MediaControlEvent.MediaProgressEvent;
import jp.co.melvovo.android.localplayer.service.MediaPlayerService;
import jp.co.melvovo.android.localplayer.service.ServiceHandleEvent;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;

/**
 * The main screen: the side menu, the now-playing bar and three pages (the start-view list, the
 * now-playing page and the play queue), repeated when the infinite pager is on.
 */
public class MainActivity extends NavigationActivity {
    static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Visualizer data of the player, handed on by MyApplication.
     */
    public interface VisualizerViewListener {
        void onWaveformCapture(Visualizer visualizer, byte[] waveform, int samplingRate);
        void onFftCapture(Visualizer visualizer, byte[] fft, int samplingRate);
        void onVisualizerReset();
    }

    /**
     * Pages told about the pager's scrolling and asked first about the back key.
     */
    public interface ViewPagerDragListener {
        void onScrollActive();
        void onPageChanged(int position);
        void onScrollIdle();
        boolean consumesBackPress();
    }

    /**
     * Pages whose state is kept by position while the pager drops them.
     */
    public interface SaveStateFragment {
        Bundle getSavedState();
        int getPageIndex();
    }

    public enum SelectAction {
        REGIST, EDIT
    }

    public static class SelectActionEvent {
        private final SelectAction action;
        private final ArrayList<RecyclerItem> items;

        public SelectActionEvent(SelectAction action, ArrayList<RecyclerItem> items) {
            this.action = action;
            this.items = items;
        }

        public SelectAction getAction() {
            return action;
        }

        public ArrayList<RecyclerItem> getItems() {
            return items;
        }
    }

    ViewPager viewPager;
    private final List<ViewPagerDragListener> dragListeners = new ArrayList<ViewPagerDragListener>();
    private final SparseArray<Bundle> savedStates = new SparseArray<Bundle>();
    private final SparseArray<Fragment> pages = new SparseArray<Fragment>();
    private ServiceHolder serviceHolder;

    /**
     * Hands the player's visualizer data on to the list page; the now-playing page registers
     * itself with MyApplication.
     */
    private final VisualizerViewListener visualizerRelay = new VisualizerViewListener() {
        @Override
        public void onWaveformCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            for (VisualizerViewListener listener : listPages()) {
                listener.onWaveformCapture(visualizer, waveform, samplingRate);
            }
        }

        @Override
        public void onFftCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            for (VisualizerViewListener listener : listPages()) {
                listener.onFftCapture(visualizer, fft, samplingRate);
            }
        }

        @Override
        public void onVisualizerReset() {
            for (VisualizerViewListener listener : listPages()) {
                listener.onVisualizerReset();
            }
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    public void initView() {
        super.initView();
        mediaController = new ViewMediaController();
        mediaController.bindActivity(this);
        // A tap on the bar shows the now-playing page nearest to the current one.
        mediaController.addTapListener(new ViewMediaController.TapListener() {
            @Override
            public void onTap() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() / 3 * 3 + 1);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new MainPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
                for (ViewPagerDragListener listener : new ArrayList<ViewPagerDragListener>(dragListeners)) {
                    listener.onPageChanged(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (ViewPagerDragListener listener : new ArrayList<ViewPagerDragListener>(dragListeners)) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        listener.onScrollActive();
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        listener.onScrollIdle();
                    }
                }
            }
        });
        if (setting.isInfiniteViewPager()) {
            // Start in the middle so there are pages to both sides.
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() / 6 * 3, false);
        }

        startService(new Intent(this, MediaPlayerService.class));
        serviceHolder = new ServiceHolder(this);
        serviceHolder.bind();

        // Registered until destroyed: the album and artist screens post their select actions
        // while this activity is behind them.
        EventBus.getDefault().register(this);
        MyApplication.getEventBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().registerListener(visualizerRelay);
        mediaController.updateMediaInfo();
    }

    @Override
    public void onPause() {
        MyApplication.getInstance().unregisterListener(visualizerRelay);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        MyApplication.getEventBus().unregister(this);
        EventBus.getDefault().unregister(this);
        serviceHolder.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        for (ViewPagerDragListener listener : new ArrayList<ViewPagerDragListener>(dragListeners)) {
            if (listener.consumesBackPress()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // A sub screen made itself the start view (BaseFragment.restartActivity).
            if (resultCode == RESULT_OK && data != null && "actoin.restart".equals(data.getAction())) {
                restartActivity();
            }
        } else if (requestCode == 101) {
            // Settings may have changed the start view, the pager or the cloud services.
            restartActivity();
        } else if (requestCode == 1) {
            // The account chooser of the Google Drive page (GoogleDriveService.setupDriveService).
            if (resultCode == RESULT_OK && data != null) {
                googleDriveService.setAccountName(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                restartActivity();
            }
        }
    }

    @Override
    public ServiceHolder getServiceHolder() {
        return serviceHolder;
    }

    public void onEventMainThread(ServiceHandleEvent event) {
        mediaController.updateMediaInfo();
    }

    public void onEventMainThread(MediaControlEvent event) {
        mediaController.updateMediaInfo();
    }

    public void onEventMainThread(MediaProgressEvent event) {
        mediaController.refreshProgress();
    }

    public void onEventMainThread(SelectActionEvent event) {
        RecyclerItem[] items = event.getItems().toArray(new RecyclerItem[0]);
        if (event.getAction() == SelectAction.REGIST) {
            new RegisterPlayOrderTask(this, null, null, RegisterType.Add).execute(items);
        } else if (event.getAction() == SelectAction.EDIT) {
            String[] uris = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                uris[i] = ((ITrack) items[i].getItem()).getPath();
            }
            Intent intent = new Intent(this, EditTagActivity.class);
            intent.putExtra("key.target.uris", uris);
            startActivity(intent);
        }
    }

    /**
     * Taken once: a page restores it when it is built again at the same position.
     */
    public Bundle getSavedState(int pagePosition) {
        Bundle state = savedStates.get(pagePosition);
        savedStates.remove(pagePosition);
        return state;
    }

    public void addDragListener(ViewPagerDragListener listener) {
        if (!dragListeners.contains(listener)) {
            dragListeners.add(listener);
        }
    }

    public void removeDragListener(ViewPagerDragListener listener) {
        dragListeners.remove(listener);
    }

    public boolean isCurrentPage(int pagePosition) {
        return viewPager != null && viewPager.getCurrentItem() == pagePosition;
    }

    void updateTitle() {
        Fragment page = pages.get(viewPager.getCurrentItem());
        if (page instanceof BaseFragment) {
            setTitle(((BaseFragment) page).getTitle(this));
        }
    }

    private List<VisualizerViewListener> listPages() {
        List<VisualizerViewListener> list = new ArrayList<VisualizerViewListener>();
        for (int i = 0; i < pages.size(); i++) {
            Fragment page = pages.valueAt(i);
            if (page instanceof VisualizerViewListener && !(page instanceof AlbumArtFragment)) {
                list.add((VisualizerViewListener) page);
            }
        }
        return list;
    }

    /**
     * The list page for the start view (Setting.getSelectedMainFragment): 0 local files,
     * 1 playlists, 2 media library, 4 Ampache, 5 Box, 6 Dropbox, 7 Google Drive, 8 OneDrive.
     * A cloud that the drawer would not offer (access flag off or not enabled) opens the media library.
     */
    Fragment createListFragment(int position) {
        switch (setting.getSelectedMainFragment()) {
            case 0:
                return LocalFileFragment.newInstance(position);
            case 1:
                return PlaylistFragment.newInstance(position);
            case 4:
                return AmpacheFragment.newInstance(position);
            case 5:
                if (setting.isBoxEnabled()) {
                    return BoxFragment.newInstance(position);
                }
                break;
            case 6:
                if (setting.isDropboxEnabled()) {
                    return DropboxFragment.newInstance(position);
                }
                break;
            case 7:
                if (setting.isGoogleDriveEnabled()) {
                    return GoogleDriveFragment.newInstance(position);
                }
                break;
            case 8:
                if (setting.isSkyDriveEnabled()) {
                    return SkydriveFragment.newInstance(position);
                }
                break;
        }
        return CachelistFragment.newInstance(position);
    }

    class MainPagerAdapter extends FragmentStatePagerAdapter {
        MainPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            switch (position % 3) {
                case 0:
                    return createListFragment(position);
                case 1:
                    return AlbumArtFragment.newInstance(position);
                default:
                    return PlayOrderFragment.newInstance(position);
            }
        }

        @Override
        public int getCount() {
            return setting.isInfiniteViewPager() ? 3 * 1000 : 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            pages.put(position, page);
            return page;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            updateTitle();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof SaveStateFragment) {
                Bundle state = ((SaveStateFragment) object).getSavedState();
                if (state != null) {
                    savedStates.put(position, state);
                }
            }
            pages.remove(position);
            super.destroyItem(container, position, object);
        }
    }
}
