package jp.co.melvovo.android.localplayer.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.setting.Setting;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTagsAndTitlesUntaggedFilesByName() throws Exception {
        File tagged = folder.newFile("tagged.mp3");
        String path = tagged.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "215000");
        File untagged = folder.newFile("Track 02.mp3");

        MediaMetaInfo info = MediaUtils.getMediaMetaInfo(context, tagged);
        assertEquals("Song", info.getTitle2());
        assertEquals("Singer", info.artist);
        assertEquals("Record", info.album);
        assertEquals(215000, info.duration);
        assertEquals("Track 02.mp3", MediaUtils.getMediaMetaInfo(context, untagged).getTitle2());
    }

    @Test
    public void tagsReadAsLatin1AreDecodedInTheChosenEncoding() throws Exception {
        new Setting(context).setDefaultEncodingValue("Shift_JIS");
        File file = folder.newFile("jp.mp3");
        String raw = new String("東京".getBytes("Shift_JIS"), "ISO-8859-1");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, raw);

        assertEquals("東京", MediaUtils.getMediaMetaInfo(context, file).getTitle2());
    }
}
