/*
 * Runs CloudScreenTestBase's checks for Dropbox, with DropboxService.authenticate as the sign-in.
 * The service's static api field is cleared by reflection before and after each test, so no
 * session passes between tests. The screen test expects an empty list until a pause and resume
 * play the return from sign-in.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.fragment.clouds.CloudScreenTestBase;

@RunWith(RobolectricTestRunner.class)
public class DropboxFragmentTest extends CloudScreenTestBase {
    @Override
    protected String[] names() {
        return new String[] {"dropbox_access", "key.general.enable.dropbox", "Dropbox", "fragment.name.dropbox"};
    }

    /** The settings screen's call; its return to the screen (onResume) finishes the sign-in. */
    @Override
    protected void signIn() {
        // After authenticate, the service must be both linked and holding a stored token.
        DropboxService service = app.getDropboxService();
        service.authenticate(app);
        assertTrue(service.isLinked(app));
        assertTrue(service.hasStoredToken(app));
    }

    /** A fresh start of the program: no session kept from an earlier test. */
    @Before
    @After
    public void forgetSession() throws Exception {
        // api is static and so lives across tests in one process; setting it to null returns the
        // service to a fresh start.
        Field api = DropboxService.class.getDeclaredField("api");
        api.setAccessible(true);
        api.set(null, null);
    }

    @Test
    public void withoutAnAccountTheScreenSignsInAndListsOnReturn() throws Exception {
        controller = Robolectric.buildActivity(SubMainActivity.class,
                new Intent(app, SubMainActivity.class).putExtra("fragment.name", "fragment.name.dropbox")).setup();
        // With no account yet, the list is empty right after setup.
        assertEquals("[]", rows().toString());
        // back from the Dropbox sign-in (a list reloads at most every 100 ms)
        PlayerScreen.idle(200);
        // Waiting past the 100 ms reload interval lets the resume reload the list.
        Thread.sleep(150);
        controller.pause().resume();
        assertRows(BY_DATE);
    }
}
