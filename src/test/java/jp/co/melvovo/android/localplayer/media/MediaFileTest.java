package jp.co.melvovo.android.localplayer.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The type checks the file lists use to keep audio files and to find cover images. */
@RunWith(RobolectricTestRunner.class)
public class MediaFileTest {
    @Test
    public void typesComeFromTheExtensionInAnyCase() {
        assertTrue(MediaFile.isAudioFileType(MediaFile.getFileType("/Music/Song.MP3").fileType));
        assertTrue(MediaFile.isImageFileType(MediaFile.getFileType("Cover.Jpg").fileType));
        assertFalse(MediaFile.isAudioFileType(MediaFile.getFileType("front.png").fileType));
        assertTrue(MediaFile.isPlayableFileType(MediaFile.getFileType("clip.mp4").fileType));
        assertFalse(MediaFile.isAudioFileType(MediaFile.getFileType("clip.mp4").fileType));
        assertNull(MediaFile.getFileType("list.m3u"));
        assertNull(MediaFile.getFileType("README"));
    }
}
