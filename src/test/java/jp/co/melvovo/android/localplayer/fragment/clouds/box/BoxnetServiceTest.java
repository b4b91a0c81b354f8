package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.melvovo.android.localplayer.fragment.clouds.CloudServiceTestBase;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;

/** Box through the app's service, the loopback proxy and the download queue, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BoxnetServiceTest extends CloudServiceTestBase {

    private List<BoxTypedObject> list(BoxnetService service, String folderId) throws Exception {
        return service.getClient(app).getFoldersManager()
                .getFolderItems(folderId, BoxPagingRequestObject.pagingRequestObject(1000, 0)).getEntries();
    }

    @Test
    public void signInListPlayThroughProxyAndDownload() throws Exception {
        startServer("box_access");
        BoxnetService service = app.getBoxnetService();

        // sign in: the tokens the sign-in page hands over are kept for every later BoxnetService
        assertFalse(service.hasAccessToken(app));
        Map<String, Object> token = new HashMap<String, Object>();
        token.put(BoxOAuthToken.FIELD_ACCESS_TOKEN, "access");
        token.put(BoxOAuthToken.FIELD_REFRESH_TOKEN, "refresh");
        service.saveAuthData(app, new BoxAndroidOAuthData(token));
        assertTrue(service.hasAccessToken(app));
        assertTrue(new BoxnetService().isAuthenticated2(app));

        // the root folder "0" and the sub-folder
        List<BoxTypedObject> root = list(service, "0");
        assertEquals(2, root.size());
        BoxAndroidFile one = (BoxAndroidFile) root.get(0);
        BoxAndroidFolder sub = (BoxAndroidFolder) root.get(1);
        assertEquals("01 First.wav", one.getName());
        assertEquals("Sub", sub.getName());
        BoxAndroidFile two = (BoxAndroidFile) list(service, sub.getId()).get(0);
        assertEquals("02 Second.wav", two.getName());

        assertPlaysFirst(StreamCacheClient.boxKey + "://" + one.getId());
        assertDownloadsSecond(StreamCacheClient.boxKey + "://" + two.getId());
    }
}
