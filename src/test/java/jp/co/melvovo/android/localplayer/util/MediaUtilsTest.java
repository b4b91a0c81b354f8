/*
 * Checks that a title tag the metadata retriever hands back as Latin-1 text is decoded again in
 * the encoding chosen in Setting.
 */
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

import jp.co.melvovo.android.localplayer.core.setting.Setting;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tagsReadAsLatin1AreDecodedInTheChosenEncoding() throws Exception {
        // The encoding is saved before the tag is read, because it is read from the settings at
        // that point.
        new Setting(context).setDefaultEncodingValue("Shift_JIS");
        File file = folder.newFile("jp.mp3");
        // Mimics a retriever that reads Shift_JIS bytes as ISO-8859-1. That charset maps each byte
        // to exactly one char, so the original bytes can still be recovered from raw.
        String raw = new String("東京".getBytes("Shift_JIS"), "ISO-8859-1");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, raw);

        assertEquals("東京", MediaUtils.getMediaMetaInfo(context, file).getTitle2());
    }
}
