package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.melvovo.android.localplayer.fragment.clouds.CloudServiceTestBase;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

/** OneDrive (SkyDrive) through the app's service, the loopback proxy and the download queue, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SkyDriveServiceTest extends CloudServiceTestBase {

    private SkyDriveObject item(SkyDriveService service, String folder, int index) throws Exception {
        JSONArray data = service.getConnectClient(app).get(folder + "/files?filter=folders,audio,albums,photos")
                .getResult().getJSONArray("data");
        return SkyDriveObject.create(data.getJSONObject(index));
    }

    @Test
    public void signInListPlayThroughProxyAndDownload() throws Exception {
        startServer("onedrive_access");
        final SkyDriveService service = app.getSkyDriveService();
        final Activity activity = Robolectric.setupActivity(Activity.class);

        // sign in as the OneDrive screen does: initialize finds no session, the login keeps one
        final LiveStatus[] status = new LiveStatus[1];
        LiveAuthListener listener = new LiveAuthListener() {
            public void onAuthComplete(LiveStatus s, LiveConnectSession session, Object userState) {
                status[0] = s;
                if (s == LiveStatus.CONNECTED) {
                    service.setSession(activity, session);
                }
            }

            public void onAuthError(LiveAuthException exception, Object userState) {
            }
        };
        assertTrue(service.initialize(activity, listener, false));
        assertEquals(LiveStatus.UNKNOWN, status[0]);
        assertFalse(SkyDriveService.hasRefreshToken(app));
        service.signIn(activity, listener);
        assertEquals(LiveStatus.CONNECTED, status[0]);
        assertTrue(SkyDriveService.hasRefreshToken(app));

        // the root folder and the sub-folder
        SkyDriveObject one = item(service, "me/skydrive", 0);
        SkyDriveObject sub = item(service, "me/skydrive", 1);
        assertTrue(one instanceof SkyDriveAudio);
        assertEquals("01 First.wav", one.getName());
        assertTrue(sub instanceof SkyDriveFolder);
        SkyDriveObject two = item(service, sub.getId(), 0);
        assertEquals("02 Second.wav", two.getName());

        assertPlaysFirst(StreamCacheClient.skydriveKey + "://" + one.getId());
        assertDownloadsSecond(StreamCacheClient.skydriveKey + "://" + two.getId());
    }
}
