package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dropbox.client2.DropboxAPI.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.melvovo.android.localplayer.fragment.clouds.CloudServiceTestBase;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

/** Dropbox through the app's service, the loopback proxy and the download queue, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxServiceTest extends CloudServiceTestBase {

    @Test
    public void signInListPlayThroughProxyAndDownload() throws Exception {
        startServer("dropbox_access");
        DropboxService service = app.getDropboxService();

        // sign in: the token of the finished sign-in is stored when the app next asks isLinked
        assertFalse(service.hasStoredToken(app));
        service.authenticate(app);
        assertTrue(service.isLinked(app));
        assertTrue(service.hasStoredToken(app));

        // the root folder and the sub-folder
        List<Entry> root = service.getApi(app).metadata("/", 0, null, true, null).contents;
        assertEquals(2, root.size());
        Entry one = root.get(0);
        assertEquals("01 First.wav", one.fileName());
        assertTrue(root.get(1).isDir);
        Entry two = service.getApi(app).metadata(root.get(1).path, 0, null, true, null).contents.get(0);
        assertEquals("/Sub/02 Second.wav", two.path);

        assertPlaysFirst(StreamCacheClient.dropboxKey + "://" + one.path);
        assertDownloadsSecond(StreamCacheClient.dropboxKey + "://" + two.path);
    }
}
