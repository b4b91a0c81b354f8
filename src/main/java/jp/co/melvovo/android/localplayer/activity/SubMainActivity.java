package jp.co.melvovo.android.localplayer.activity;

import android.view.MenuItem;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;
import jp.co.melvovo.android.localplayer.fragment.cachelist.CachelistFragment;
import jp.co.melvovo.android.localplayer.fragment.localfile.LocalFileFragment;
import jp.co.melvovo.android.localplayer.fragment.bookmark.BookmarkFragment;
import jp.co.melvovo.android.localplayer.fragment.playlist.EditPlaylistFragment;
import jp.co.melvovo.android.localplayer.fragment.playlist.PlaylistFragment;
import jp.co.melvovo.android.localplayer.fragment.playorder.PlayOrderFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.googledrive.GoogleDriveFragment;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkydriveFragment;

/**
 * Shows the one screen that the extra "fragment.name" names, opened from the side menu and the
 * playlists. A screen made the start view finishes this activity with the restart result.
 */
public class SubMainActivity extends BaseActivity {
    BaseFragment fragment;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_sub_main;
    }

    @Override
    public void initView() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = createFragment(getIntent().getStringExtra("fragment.name"));
            if (fragment == null) {
                finish();
                return;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
        setTitle(fragment.getTitle(this));
    }

    /**
     * The screen for each name: .localfile LocalFileFragment, .playlist PlaylistFragment,
     * .edit.playlist EditPlaylistFragment.newInstance(intent), .cached CachelistFragment, .bookmark
     * BookmarkFragment, .tasklist PlayOrderFragment, and the cloud screens .googledrive, .dropbox,
     * .box, .ampache, .skydrive; newInstance(0) for the list screens.
     */
    BaseFragment createFragment(String name) {
        if ("fragment.name.ampache".equals(name)) return AmpacheFragment.newInstance(0);
        if ("fragment.name.box".equals(name)) return BoxFragment.newInstance(0);
        if ("fragment.name.dropbox".equals(name)) return DropboxFragment.newInstance(0);
        if ("fragment.name.googledrive".equals(name)) return GoogleDriveFragment.newInstance(0);
        if ("fragment.name.skydrive".equals(name)) return SkydriveFragment.newInstance(0);
        if ("fragment.name.localfile".equals(name)) return LocalFileFragment.newInstance(0);
        if ("fragment.name.playlist".equals(name)) return PlaylistFragment.newInstance(0);
        if ("fragment.name.edit.playlist".equals(name)) return EditPlaylistFragment.newInstance(getIntent());
        if ("fragment.name.bookmark".equals(name)) return BookmarkFragment.newInstance(0);
        if ("fragment.name.tasklist".equals(name)) return PlayOrderFragment.newInstance(0);
        if ("fragment.name.cached".equals(name)) return CachelistFragment.newInstance(0);
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The screen goes back a level (or ends its selection) before the activity closes.
        if (fragment != null && fragment.usesToolbarOffset()) {
            return;
        }
        super.onBackPressed();
    }
}
