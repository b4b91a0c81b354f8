package jp.co.melvovo.android.localplayer.activity;

import android.view.MenuItem;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.fragment.cachelist.CachelistFragment;

/**
 * Shows the tracks of one album or artist of the media library (extras "type" and "object").
 */
public class SelectMainActivity extends BaseActivity {

    @Override
    public int getLayoutResId() {
        return R.layout.activity_sub_main;
    }

    @Override
    public void initView() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, CachelistFragment.newInstanceFromIntent(getIntent())).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
