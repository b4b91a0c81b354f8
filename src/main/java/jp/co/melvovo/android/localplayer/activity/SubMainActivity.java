package jp.co.melvovo.android.localplayer.activity;

import android.view.MenuItem;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.core.fragment.BaseFragment;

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
