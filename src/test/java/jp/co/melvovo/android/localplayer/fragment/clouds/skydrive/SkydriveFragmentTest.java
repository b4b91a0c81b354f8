/*
 * Runs CloudScreenTestBase's checks for OneDrive. Sign-in goes through SkyDriveService from the
 * settings screen and must leave a refresh token. OneDrive lists the newest first, so setup dates
 * the folder's items in reverse to keep the shared BY_DATE order. queued() expects tag titles,
 * without the track prefix or extension.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.activity.settings.SettingsActivity;
import jp.co.melvovo.android.localplayer.fragment.clouds.CloudScreenTestBase;

@RunWith(RobolectricTestRunner.class)
public class SkydriveFragmentTest extends CloudScreenTestBase {
    @Override
    protected String[] names() {
        return new String[] {"onedrive_access", "key.general.enable.skydrive", "OneDrive", "fragment.name.skydrive"};
    }

    /** OneDrive lists the newest first: the dates of the folder's items in reverse, for the same order. */
    @Before
    public void newestFirst() {
        // Listed from oldest to newest; each item is dated one day after the previous one.
        String[] byDate = {"01 First.wav", "list.m3u", "Sub", "03 Third.wav"};
        for (int i = 0; i < byDate.length; i++) {
            // setLastModified returns false when it fails, so a date that was not set stops the
            // test here and not at a puzzling order later.
            assertTrue(new File(tmp.getRoot(), "music/" + byDate[i]).setLastModified(1577880000000L + i * 86400000L));
        }
    }

    /** The settings screen's sign-in: the SDK finds no session kept, and its login keeps one. */
    @Override
    protected void signIn() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SkyDriveService service = app.getSkyDriveService();
        // initialize finds no kept session, and signIn then runs the login that keeps one.
        service.initialize(settings.get(), null, true);
        service.signIn(settings.get(), settings.get());
        settings.pause().stop().destroy();
        assertTrue(SkyDriveService.hasRefreshToken(app));
    }

    /** OneDrive gives a song's title from its tags. */
    @Override
    protected String queued(String fileName) {
        // Drops the first three characters and the extension, so "01 First.wav" becomes "First".
        return fileName.substring(3, fileName.indexOf('.'));
    }

    @Test
    public void withoutASessionTheScreenSignsInAndThenLists() throws Exception {
        // There is no refresh token before the screen opens, so the one found afterwards comes
        // from the screen's own sign-in.
        assertFalse(SkyDriveService.hasRefreshToken(app));
        controller = Robolectric.buildActivity(SubMainActivity.class,
                new Intent(app, SubMainActivity.class).putExtra("fragment.name", names()[3])).setup();
        assertRows(BY_DATE);
        assertTrue(SkyDriveService.hasRefreshToken(app));
    }
}
