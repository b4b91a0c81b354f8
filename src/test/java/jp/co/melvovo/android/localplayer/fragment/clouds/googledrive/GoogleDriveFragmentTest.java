/*
 * Runs CloudScreenTestBase's checks for Google Drive, signing in through the settings screen and
 * AccountPickerActivity. It signs out before and after each test so no account carries over.
 * choose() relays the chooser's answer to whichever activity started it, and both the settings
 * sign-in and the start-view test use it. The two tests of its own check the size shown for
 * list.m3u, and that the main screen with no account picks one, restarts and lists the files.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.settings.SettingsActivity;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.core.setting.Setting;
import jp.co.melvovo.android.localplayer.fragment.clouds.CloudScreenTestBase;
import standin.google.AccountPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveFragmentTest extends CloudScreenTestBase {
    @Override
    protected String[] names() {
        return new String[] {"googledrive_access", "key.general.enable.googledrive", "Google Drive", "fragment.name.googledrive"};
    }

    /** A fresh start of the program: no account, and no Drive client kept from an earlier test. */
    @Before
    @After
    public void forgetAccount() {
        app.getGoogleDriveService().signOut(app);
    }

    /** The account chooser answers its starter, as it does for the settings screen and the start view. */
    private void choose(Activity starter) {
        ShadowActivity.IntentForResult chooser = shadowOf(starter).getNextStartedActivityForResult();
        // The chooser must be started with request code 1, the code its starter expects the answer
        // under.
        assertEquals(1, chooser.requestCode);
        // Creating the picker is enough for it to set its result intent, which is then fed back as
        // a RESULT_OK answer.
        Activity picker = Robolectric.buildActivity(AccountPickerActivity.class, new Intent(chooser.intent)).create().get();
        shadowOf(starter).receiveResult(chooser.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /** The settings screen's sign-in: the chooser, and the account it answers kept. */
    @Override
    protected void signIn() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // setupDriveService on the settings activity starts the chooser that choose() picks up.
        app.getGoogleDriveService().setupDriveService(settings.get());
        choose(settings.get());
        settings.pause().stop().destroy();
        // The account must still be kept by the service after the settings screen is gone.
        assertTrue(app.getGoogleDriveService().hasAccount(app));
    }

    @Test
    public void theFilesShowTheirSize() throws Exception {
        open();
        assertRows(BY_DATE);
        List<String> lines = new ArrayList<>();
        // Only rows attached to the RecyclerView are scanned; the list.m3u row must be among them
        // exactly once.
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView name = (TextView) list().getChildAt(i).findViewById(R.id.textName);
            if (name != null && name.getText().toString().equals("list.m3u")) {
                lines.add(((TextView) list().getChildAt(i).findViewById(R.id.textContents)).getText().toString());
            }
        }
        assertEquals(1, lines.size());
        // The contents line must end with the size, 26 B for this playlist, and it is shown as the
        // message if not.
        assertTrue(lines.get(0), lines.get(0).endsWith(" - 26 B"));
    }

    @Test
    public void asStartViewWithoutAnAccountItChoosesOneAndThenLists() throws Exception {
        // Stores the main start view before launch, so MainActivity opens on that page without an
        // account and starts the chooser.
        new Setting(app).setSelectedMainFragment(7);
        MainActivity main = screen.launch();
        choose(main);
        // the main screen starts again with the account
        assertTrue(main.isFinishing());
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        main = again.get();
        GoogleDriveFragment fragment = null;
        // Keeps the last GoogleDriveFragment among the attached fragments.
        for (Object page : main.getSupportFragmentManager().getFragments()) {
            fragment = page instanceof GoogleDriveFragment ? (GoogleDriveFragment) page : fragment;
        }
        GoogleDriveAdapter adapter = fragment.adapter;
        // The listing arrives in the background, so the test waits for at least four items before
        // reading titles.
        waitFor(() -> adapter.getItemCount() >= 4);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerItem item = adapter.getItem(i);
            if (item != null) {
                titles.add(item.getTitle());
            }
        }
        assertEquals(BY_DATE, titles.toString());
        again.pause().stop().destroy();
    }
}
