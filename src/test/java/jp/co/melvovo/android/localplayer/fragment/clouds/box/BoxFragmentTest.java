/*
 * Runs the shared CloudScreenTestBase checks for Box, giving its names and a sign-in that runs
 * OAuthActivity to completion. The test opens the Box screen with no account and checks that it
 * starts OAuthActivity for a result. It then runs that page and hands RESULT_OK back, after which
 * the screen must list the files in date order.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.fragment.clouds.CloudScreenTestBase;

@RunWith(RobolectricTestRunner.class)
public class BoxFragmentTest extends CloudScreenTestBase {
    @Override
    protected String[] names() {
        // The fourth entry is the fragment name, the same value the test passes as the
        // "fragment.name" extra.
        return new String[] {"box_access", "key.general.enable.box", "Box", "fragment.name.box"};
    }

    /** The sign-in page the settings screen starts; it ends with RESULT_OK. */
    private void runSignIn(Intent intent) {
        ActivityController<OAuthActivity> page = Robolectric.buildActivity(OAuthActivity.class, intent).setup();
        // Lets the page's sign-in work run before checking that it finished itself with RESULT_OK.
        PlayerScreen.idle(0);
        assertTrue(page.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
        // The page is torn down so it does not outlive the check.
        page.pause().stop().destroy();
    }

    @Override
    protected void signIn() {
        runSignIn(new Intent(app, OAuthActivity.class));
        // A finished sign-in must leave an access token with the Box service.
        assertTrue(app.getBoxnetService().hasAccessToken(app));
    }

    @Test
    public void withoutAnAccountTheScreenSignsInAndThenLists() throws Exception {
        controller = Robolectric.buildActivity(SubMainActivity.class,
                new Intent(app, SubMainActivity.class).putExtra("fragment.name", "fragment.name.box")).setup();
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(OAuthActivity.class.getName(), started.intent.getComponent().getClassName());
        runSignIn(started.intent);
        PlayerScreen.idle(200);
        // The result is handed back only after the sign-in page has run, so the token exists when
        // the screen reacts to it.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertRows(BY_DATE);
    }
}
