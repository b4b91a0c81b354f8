package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.melvovo.android.localplayer.fragment.clouds.CloudServiceTestBase;
import jp.co.melvovo.android.localplayer.net.StreamCacheClient;
import standin.google.AccountPickerActivity;

/** Google Drive through the app's service, the loopback proxy and the download queue, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveServiceTest extends CloudServiceTestBase {

    private List<File> list(Drive drive, String folderId) throws Exception {
        return drive.files().list().setQ("'" + folderId + "' in parents and trashed != true").execute().getItems();
    }

    @Test
    public void signInListPlayThroughProxyAndDownload() throws Exception {
        startServer("googledrive_access");
        GoogleDriveService service = app.getGoogleDriveService();

        // sign in: with no account the chooser is opened; the account it answers is then kept
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertFalse(service.hasAccount(app));
        assertFalse(service.setupDriveService(activity));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(AccountPickerActivity.class, chooser).create().get();
        service.setAccountName(activity, shadowOf(picker).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(service.hasAccount(app));
        assertTrue(service.setupDriveService(activity));

        // the root folder and the sub-folder
        Drive drive = service.getDriveService(app);
        List<File> root = list(drive, "root");
        assertEquals(2, root.size());
        File one = root.get(0);
        assertEquals("01 First.wav", one.getOriginalFilename());
        assertEquals("Sub", root.get(1).getTitle());
        File two = list(drive, root.get(1).getId()).get(0);
        assertEquals("02 Second.wav", two.getOriginalFilename());

        assertPlaysFirst(StreamCacheClient.googleDriveKey + "://" + one.getDownloadUrl());
        assertDownloadsSecond(StreamCacheClient.googleDriveKey + "://" + two.getDownloadUrl());
    }
}
