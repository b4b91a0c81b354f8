package jp.co.melvovo.android.localplayer.media.playlist.m3u;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** An .m3u playlist with comment lines, a relative and an absolute entry. */
@RunWith(RobolectricTestRunner.class)
public class M3UParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheEntriesAndSkipsComments() throws Exception {
        File file = tmp.newFile("mix.m3u");
        FileOutputStream out = new FileOutputStream(file);
        out.write(("#EXTM3U\r\n#EXTINF:215,Artist - Song\r\nsub/song.mp3\r\n\r\n/sdcard/Music/other.mp3\r\n").getBytes("UTF-8"));
        out.close();

        List<M3UParser.M3UItem> items = new M3UParser().parse(file);

        assertEquals(2, items.size());
        assertEquals("sub/song.mp3", items.get(0).getPath());
        assertEquals("/sdcard/Music/other.mp3", items.get(1).getPath());
    }
}
