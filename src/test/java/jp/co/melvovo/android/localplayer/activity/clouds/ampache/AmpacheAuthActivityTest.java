/*
 * Runs the Ampache sign-in form against a StandinServer serving a temporary music folder. A wrong
 * password must leave the form open with no stored credentials. The right one must close the form
 * with RESULT_OK and store the URL, the list limit and the credentials in the application's
 * AmpacheService. The server is stopped after each test, so no test sees another test's server.
 */
package jp.co.melvovo.android.localplayer.activity.clouds.ampache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.AmpacheService;
import standin.server.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class AmpacheAuthActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Taps Sign in and returns once a new toast has been shown, or after 60 s. It never fails on
     * its own, so a missing reply shows up in the caller's toast assertion instead.
     */
    private static void signIn(Activity activity) throws Exception {
        int before = ShadowToast.shownToastCount();
        activity.findViewById(R.id.btnSignIn).performClick();
        // The sleep lets work off the main thread go on in real time, and idling the main looper
        // then runs whatever that work posted back, such as the toast.
        for (long end = System.currentTimeMillis() + 60000; ShadowToast.shownToastCount() == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void signsInWithTheServersUrlUserAndPasswordAndRefusesAWrongOne() throws Exception {
        // start returns the base URL to type into the form and accepts only the user and password
        // given here.
        String base = StandinServer.start(tmp.newFolder("music"), "user", "secret");
        AmpacheService service = ((MyApplication) RuntimeEnvironment.getApplication()).getAmpacheService();
        Activity activity = Robolectric.buildActivity(AmpacheAuthActivity.class).setup().get();
        // The API path field comes prefilled, so the test leaves it as it is.
        assertEquals("/server/xml.server.php", ((EditText) activity.findViewById(R.id.editApiPath)).getText().toString());
        type(activity, R.id.editServerUrl, base);
        type(activity, R.id.editUser, "user");
        type(activity, R.id.editPassword, "wrong");
        type(activity, R.id.editLimit, "50");
        signIn(activity);
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The failed attempt stores nothing, so the second attempt starts with no credentials.
        assertFalse(service.hasCredentials(activity));

        type(activity, R.id.editPassword, "secret");
        signIn(activity);
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The typed URL, the limit of 50 and the credentials all reach the one service held by the
        // application.
        assertEquals(base, service.getServerUrl());
        assertTrue(service.hasCredentials(activity));
        assertEquals(50, service.getLimit());
        // the next form offers the URL again
        assertArrayEquals(new String[] {base}, service.getServerUrls(service.getServerId()));
    }
}
