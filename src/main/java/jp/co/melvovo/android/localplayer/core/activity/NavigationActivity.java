/*
 * Abstract base activity that sets up a toolbar and a navigation drawer whose side menu is a
 * RecyclerView of MenuAdapter items. initView wires the list and its click handlers and reads the
 * cloud services from the application. It then creates drawerToggle in getTracker and fills the
 * menu in buildSideMenu, and the menu is rebuilt each time the drawer opens so cloud entries
 * follow current accounts. Tapping an entry runs its trigger, which mostly starts SubMainActivity
 * with a "fragment.name" extra. Long-pressing offers to make an entry the default view, which
 * onSideMenuItemClick stores in setting and applies by restarting the activity.
 */
package jp.co.melvovo.android.localplayer.core.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.activity.equalizer.EqualizerActivity;
import jp.co.melvovo.android.localplayer.activity.settings.SettingsActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.view.DividerItemDecoration;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheService;
import jp.co.melvovo.android.localplayer.fragment.clouds.box.BoxnetService;
import jp.co.melvovo.android.localplayer.fragment.clouds.dropbox.DropboxService;
import jp.co.melvovo.android.localplayer.fragment.clouds.googledrive.GoogleDriveService;
import jp.co.melvovo.android.localplayer.fragment.clouds.skydrive.SkyDriveService;
import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.lucasr.twowayview.ItemClickSupport;

/**
 * Subclasses get the drawer, menu and cloud service fields once initView has run. onPostCreate,
 * onConfigurationChanged and onOptionsItemSelected dereference drawerToggle, so initView must be
 * called before them or they throw NullPointerException.
 */
public abstract class NavigationActivity extends BaseActivity {
    static final String logTag = NavigationActivity.class.getSimpleName();

    /**
     * Filled by NavigationActivity$$ViewInjector and assigned again by findViewById in initView;
     * both read the view with id drawer_layout.
     */
    @InjectView(R.id.drawer_layout) public DrawerLayout drawerLayout;

    /**
     * Service references copied from MyApplication in initView; buildSideMenu asks each one
     * whether it holds an account, token or credentials before adding its menu entry.
     */
    protected AmpacheService ampacheService;
    protected GoogleDriveService googleDriveService;
    protected BoxnetService boxnetService;
    protected DropboxService dropboxService;
    protected SkyDriveService skyDriveService;

    /**
     * Created in getTracker; it links the toolbar's navigation icon to drawerLayout and also
     * serves as the drawer listener.
     */
    ActionBarDrawerToggle drawerToggle;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.ItemDecoration itemDecoration;

    /**
     * Owns the side menu item list. buildSideMenu edits that list in place, so list indexes are
     * the positions the click listeners receive.
     */
    MenuAdapter menuAdapter;

    @Override
    public void initView() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The list's own size does not depend on its contents, so adapter changes need no relayout
        // of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLongClickable(true);

        // 縦方向の区切り線
        itemDecoration = new DividerItemDecoration(this, 1);
        recyclerView.addItemDecoration(itemDecoration);

        menuAdapter = new MenuAdapter(this);
        recyclerView.setAdapter(menuAdapter);

        TextView version = (TextView)findViewById(R.id.sidemenu_version);
        // Fills the app_name_version format with the package's versionName, or with "1.0" when the
        // lookup fails.
        version.setText(getString(R.string.app_name_version, getAppVersion()));

        // タイトル文字色
        toolbar.setTitleTextColor(getResources().getColor(R.color.title_text));
        // The toolbar becomes the action bar before getTracker builds the drawer toggle on this
        // same toolbar.
        setSupportActionBar(toolbar);

        ItemClickSupport support = ItemClickSupport.addTo(recyclerView);
        support.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                // The adapter position indexes straight into the item list, which stays aligned
                // because buildSideMenu calls notifyDataSetChanged after each edit.
                final MenuAdapter.SideMenuItem item = menuAdapter.getItems().get(position);
                // Section headers carry a null trigger and do nothing. An entry whose viewType
                // equals the stored selected main fragment is also ignored and the drawer stays
                // open; for example, with setting 2 a tap on the cached entry (viewType 2) is
                // dropped.
                if(item.trigger != null){
                    if(setting.getSelectedMainFragment() != item.viewType){
                        item.trigger.trigger();
                        drawerLayout.closeDrawers();
                    }
                }
            }
        });
        support.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView parent, View view, int position, long id) {
                final MenuAdapter.SideMenuItem item = menuAdapter.getItems().get(position);
                // Only items flagged selected react to a long press. Returning true consumes the
                // press even when the item is already the default, while false lets it fall
                // through.
                if(item.selected) {
                    if(setting.getSelectedMainFragment() != item.viewType){
                        // A one-option dialog; picking that option passes the item to
                        // onSideMenuItemClick, which saves it as the default view and restarts the
                        // activity.
                        CharSequence[] items = {
                                getString(R.string.sidemenu_menu_default_view)
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(NavigationActivity.this);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onSideMenuItemClick(item);
                            }
                        });
                        AlertDialog dlg = builder.create();
                        dlg.show();
                    }
                    return true;
                }
                return false;
            }
        });

        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.toolbar_elevation));
        /* Cloud */
        MyApplication app = (MyApplication)getApplication();
        // Fetched before buildSideMenu below, which calls hasAccount, hasStoredToken and similar
        // methods on these fields.
        ampacheService = app.getAmpacheService();
        googleDriveService = app.getGoogleDriveService();
        boxnetService = app.getBoxnetService();
        dropboxService = app.getDropboxService();
        skyDriveService = app.getSkyDriveService();

        // Order matters: getTracker needs drawerLayout and the toolbar set above, and
        // buildSideMenu needs menuAdapter and the cloud services.
        getTracker();
        buildSideMenu();
    }

    /*
     * (?: non-Javadoc)
     *
     * @see android.app.Activity#onPostCreate(android.os.Bundle)
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occured.
        drawerToggle.syncState();
    }

    /*
     * (?: non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.
     * Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when drawerToggle handles the item, such as a tap on the navigation icon that
        // opens or closes the drawer.
        boolean ret = true;
        if (drawerToggle.onOptionsItemSelected(item)) {
            // ネイティブメニュー選択イベント
        } else {
            switch (item.getItemId()) {
                case R.id.action_settings: {
                        Intent intent = new Intent(NavigationActivity.this,
                                SettingsActivity.class);
                        // Request code 101 is used for every SettingsActivity launch in this
                        // class, while 100 is used for the SubMainActivity screens.
                        startActivityForResult(intent, 101);
                    }
                    break;
                default:
                    // Unhandled ids go to the superclass, and its result is returned.
                    ret = super.onOptionsItemSelected(item);
                    break;
                }
            }
            return ret;
        }

    /**
     * ActionBarの関連付け
     */

    private void getTracker() {
        // /////////////////////////////////////////////////////////////////////
        // ActionBar
        // /////////////////////////////////////////////////////////////////////

        /* ActionBarの関連付け */
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);
        // onDrawerOpened rebuilds the side menu so entries for cloud services connected or removed
        // since the last opening show up; the other callbacks mainly log.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                LogUtil.info(logTag, "onDrawerClosed");
            }

            public void onDrawerOpened(View drawerView) {
                LogUtil.info(logTag, "onDrawerOpened");
                buildSideMenu();
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                LogUtil.info(logTag, "onDrawerSlide : " + slideOffset);
                // On every slide step the drawer is raised above its sibling views and a layout is
                // requested, so it draws over the content.
                drawerLayout.bringChildToFront(drawerView);
                drawerLayout.requestLayout();
            }

            public void onDrawerStateChanged(int newState) {
                LogUtil.info(logTag, "onDrawerStateChanged  new state : " + newState);
            }
        };
        // タイトルにアイコンと3本線が出ます
        drawerToggle.syncState();
        // The toggle doubles as the drawer listener, so the overridden callbacks above receive the
        // drawer events.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Builds or refreshes the menu in this order: a device section of 6 items, added only while
     * the list is empty; the cloud section header at index 6; the connected cloud entries; an
     * add-service entry when none are connected; then the config section. Repeated calls reuse the
     * first seven items and rebuild everything after them.
     */
    private void buildSideMenu(){
        /* Menu */
        if(menuAdapter.getItems().size() == 0) {
            // Headers use viewType -1 and a null trigger. The third configure argument of each
            // entry matches the value compared against setting.getSelectedMainFragment() and
            // stored by onSideMenuItemClick.
            menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_section_device, 0, -1, false, null));

            menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_call, R.drawable.folder_white, 0, true, new MenuAdapter.ActionTrigger() {
                @Override
                public void trigger() {
                    // デバイス
                    Intent intent = new Intent(NavigationActivity.this,
                            SubMainActivity.class);
                    intent.putExtra("fragment.name", "fragment.name.localfile");
                    startActivityForResult(intent, 100);
                }
            }));

            menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_playlist, R.drawable.head_mix_white, 1, false, new MenuAdapter.ActionTrigger() {
                @Override
                public void trigger() {
                    sendEvent("navigation", "menu.playlist", "click");

                    // プレイリスト
                    Intent intent = new Intent(NavigationActivity.this,
                            SubMainActivity.class);
                    intent.putExtra("fragment.name",
                            "fragment.name.playlist");
                    startActivityForResult(intent, 100);
                }
            }));

            menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_cached, R.drawable.cached_white, 2, true, new MenuAdapter.ActionTrigger() {
                @Override
                public void trigger() {
                    sendEvent("navigation", "menu.cached", "click");

                    // キャッシュ済み
                    Intent intent = new Intent(NavigationActivity.this,
                            SubMainActivity.class);
                    intent.putExtra("fragment.name",
                            "fragment.name.cached");
                    startActivityForResult(intent, 100);
                }
            }));
            menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_bookmark, R.drawable.bookmark_white, 3, false, new MenuAdapter.ActionTrigger() {
                @Override
                public void trigger() {
                    sendEvent("navigation", "menu.bookmark", "click");

                    // ブックマーク
                    Intent intent = new Intent(NavigationActivity.this,
                            SubMainActivity.class);
                    intent.putExtra("fragment.name",
                            "fragment.name.bookmark");
                    startActivityForResult(intent, 100);
                }
            }));
            menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_tasklist, R.drawable.cast_white, 9, false, new MenuAdapter.ActionTrigger() {
                @Override
                public void trigger() {
                    sendEvent("navigation", "menu.tasklist", "click");

                    // タスクリスト
                    Intent intent = new Intent(NavigationActivity.this,
                            SubMainActivity.class);
                    intent.putExtra("fragment.name",
                            "fragment.name.tasklist");
                    startActivityForResult(intent, 100);
                }
            }));
        }

        // A new cloud header is always appended. On the first build the list then holds 6 + 1 = 7
        // items. On a rebuild, the loop below trims this extra header and every item from the last
        // build past index 6, leaving the first header in place.
        menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_section_cloud, 0, -1, false, null));

        // Example: a previous build of 12 items plus the new header gives 13, and six removals
        // bring it back to the 7 fixed items.
        while(menuAdapter.getItems().size() > 7){
            menuAdapter.getItems().remove(menuAdapter.getItems().size()-1);
        }

        // Each cloud entry needs both its setting flag and a stored account or token. Entries are
        // added in the order Google Drive, Dropbox, Box, Ampache, SkyDrive.
        if(setting.isGoogleDriveEnabled()) {
            // Google Drive対応
            if(googleDriveService.hasAccount(this)){
                menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_googledrive, R.drawable.cloud_white, 7, true, new MenuAdapter.ActionTrigger() {
                    @Override
                    public void trigger() {
                        sendEvent("navigation", "menu.googledrive", "click");

                        // Googleドライブ
                        Intent intent = new Intent(NavigationActivity.this,
                                SubMainActivity.class);
                        intent.putExtra("fragment.name",
                                "fragment.name.googledrive");
                        startActivityForResult(intent, 100);
                    }
                }));
            }
        }

        if(setting.isDropboxEnabled()) {
            if (dropboxService.hasStoredToken(this)) {
                menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_dropbox, R.drawable.cloud_white, 6, true, new MenuAdapter.ActionTrigger() {
                    @Override
                    public void trigger() {
                        sendEvent("navigation", "menu.dropbox", "click");

                        // Dropbox
                        Intent intent = new Intent(NavigationActivity.this,
                                SubMainActivity.class);
                        intent.putExtra("fragment.name",
                                "fragment.name.dropbox");
                        startActivityForResult(intent, 100);
                    }
                }));
            }
        }

        if(setting.isBoxEnabled()) {
            if (boxnetService.hasAccessToken(this)) {
                menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_box, R.drawable.cloud_white, 5, true, new MenuAdapter.ActionTrigger() {
                    @Override
                    public void trigger() {
                        sendEvent("navigation", "menu.box", "click");

                        // Box
                        Intent intent = new Intent(NavigationActivity.this,
                                SubMainActivity.class);
                        intent.putExtra("fragment.name",
                                "fragment.name.box");
                        startActivityForResult(intent, 100);
                    }
                }));
            }
        }

        if(setting.isAmpacheEnabled()) {
            if (ampacheService.hasCredentials(this)) {
                menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_ampache, R.drawable.cloud_white, 4, true, new MenuAdapter.ActionTrigger() {
                    @Override
                    public void trigger() {
                        sendEvent("navigation", "menu.ampache", "click");

                        // Ampache
                        Intent intent = new Intent(NavigationActivity.this,
                                SubMainActivity.class);
                        intent.putExtra("fragment.name",
                                "fragment.name.ampache");
                        startActivityForResult(intent, 100);
                    }
                }));
            }
        }

        if(setting.isSkyDriveEnabled()) {
            if (skyDriveService.hasRefreshToken(this)) {
                menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_skydrive, R.drawable.cloud_white, 8, true, new MenuAdapter.ActionTrigger() {
                    @Override
                    public void trigger() {
                        sendEvent("navigation", "menu.skydrive", "click");

                        // SkyDrive
                        Intent intent = new Intent(NavigationActivity.this,
                                SubMainActivity.class);
                        intent.putExtra("fragment.name",
                                "fragment.name.skydrive");
                        startActivityForResult(intent, 100);
                    }
                }));
            }
        }

        /** 新しいクラウドサービス対応*/
        if(menuAdapter.getItems().size() == 7) {
            // A size of still 7 means no cloud entry was added, so an entry to add a service in
            // SettingsActivity appears instead. With Dropbox and Box connected the size is 9 and
            // this step is skipped.
            menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_add_new_cloud, R.drawable.cloud_white, -2, false, new MenuAdapter.ActionTrigger() {
                @Override
                public void trigger() {
                    sendEvent("navigation", "menu.newservice", "click");

                    // 設定画面でクラウドサービスを追加
                    Intent intent = new Intent(NavigationActivity.this,
                            SettingsActivity.class);
                    startActivityForResult(intent, 101);
                }
            }));
        }

        // The config section always closes the list: with no cloud entries the list ends at 7 + 1
        // + 3 = 11 items, and with two cloud entries at 12.
        menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_section_config, 0, -1, false, null));
        
        // エコナイザー
        menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_equalizer, R.drawable.speaker_white, -2, false, new MenuAdapter.ActionTrigger() {
            @Override
            public void trigger() {
                sendEvent("navigation", "menu.equalizer", "click");

                Intent intent = new Intent(NavigationActivity.this,
                        EqualizerActivity.class);
                // The equalizer is started without a request code, unlike the other entries.
                startActivity(intent);
            }
        }));

        // 設定
        menuAdapter.getItems().add(menuAdapter.createItem().configure(R.string.sidemenu_menu_config, R.drawable.settings_white, -2, false, new MenuAdapter.ActionTrigger() {
            @Override
            public void trigger() {
                sendEvent("navigation", "menu.config", "click");

                Intent intent = new Intent(NavigationActivity.this,
                        SettingsActivity.class);
                startActivityForResult(intent, 101);
            }
        }));

        // Tells the RecyclerView the whole list may have changed, since items were removed and
        // added at several positions.
        menuAdapter.notifyDataSetChanged();
    }


    /**
     * SideMenuListener
     *
     */
    public void onSideMenuItemClick(final MenuAdapter.SideMenuItem item) {
        final String title = item.toString();
        if(getString(R.string.sidemenu_menu_call).equals(title)){
            setting.setSelectedMainFragment(0);
            restartActivity();
        } else if(getString(R.string.sidemenu_menu_playlist).equals(title)){
            /* playlistを初期起動リストにする */
            setting.setSelectedMainFragment(1);
            restartActivity();
        } else if(getString(R.string.sidemenu_menu_cached).equals(title)){
            /* cachedを初期起動リストにする */
            setting.setSelectedMainFragment(2);
            restartActivity();
        } else if(getString(R.string.sidemenu_menu_ampache).equals(title)){
            /* ampacheを初期起動リストにする */
            setting.setSelectedMainFragment(4);
            restartActivity();
        } else if(getString(R.string.sidemenu_menu_dropbox).equals(title)){
            /* dropboxを初期起動リストにする */
            setting.setSelectedMainFragment(6);
            restartActivity();
        } else if(getString(R.string.sidemenu_menu_box).equals(title)){
            /* boxを初期起動リストにする */
            setting.setSelectedMainFragment(5);
            restartActivity();
        } else if(getString(R.string.sidemenu_menu_googledrive).equals(title)){
            /* googledriveを初期起動リストにする */
            setting.setSelectedMainFragment(7);
            restartActivity();
        } else if(getString(R.string.sidemenu_menu_skydrive).equals(title)){
            /* skydriveを初期起動リストにする */
            setting.setSelectedMainFragment(8);
            restartActivity();
        }
    }

    /**
     * Version名を取ります
     *
     * @return
     */
    private String getAppVersion() {
        // Returned when the package lookup throws NameNotFoundException, which is caught and
        // ignored.
        String version = "1.0";
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(),
                    PackageManager.GET_META_DATA);
            version = info.versionName;
        } catch (NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Activityの再起動
     */
    public void restartActivity() {
        // The same intent, extras included, is reused: finish() ends this instance and
        // startActivity opens a new one from that intent.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

}
