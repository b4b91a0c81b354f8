/*
 * Writes two tracks through IndexWriter into a temporary .index file, reads the file back with
 * IndexParser and checks every field of both items in order. writeTrack takes no stream, so it
 * must append to the stream handed to writeHeader, and that call has to come first. The stream is
 * opened with append false, so the file starts empty even though newFile has already created it.
 */
package jp.co.melvovo.android.localplayer.media.playlist.index;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jp.co.melvovo.android.localplayer.media.Track;

/** A playlist saved as an .index file, as RegisterPlaylistTask writes it, read back. */
@RunWith(RobolectricTestRunner.class)
public class IndexParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a Track the way the writer takes it. The duration goes into the id field, and control
     * is 1 only for a positive duration. The parser must give these back as getDuration and
     * getPlayControl, so 95000 reads back as duration 95000 with control 1, and 0 reads back as 0
     * and 0.
     */
    private static Track track(String uri, String title, String artist, String album, long position, long duration) {
        Track t = new Track();
        t.setUri(uri);
        t.setTitle(title);
        t.setArtist(artist);
        t.setAlbum(album);
        t.setPosition(position);
        t.setId(duration);
        t.setControl(duration > 0 ? 1 : 0);
        return t;
    }

    @Test
    public void twoSavedTracksAreReadBack() throws Exception {
        File file = tmp.newFile("playlist.index");
        IndexWriter writer = new IndexWriter();
        writer.writeHeader(new FileOutputStream(file, false));
        writer.writeTrack(context, track("file:///music/live.mp3", "Intro", "Band", "Live", 0, 95000));
        // This track has the same uri as the first one but a later position, so the parser must
        // keep the two as items 1 and 2 rather than merge them.
        writer.writeTrack(context, track("file:///music/live.mp3", "Encore", "Band", "Live", 3725000, 0));

        List<IndexParser.IndexItem> items = new IndexParser().parse(file);

        assertEquals(2, items.size());
        IndexParser.IndexItem first = items.get(0);
        assertEquals(1, first.getTrackNumber());
        assertEquals("file:///music/live.mp3", first.getPath());
        assertEquals("Intro", first.getTitle());
        assertEquals("Band", first.getArtist());
        assertEquals("Live", first.getAlbum());
        assertEquals(0, first.getPosition());
        assertEquals(95000, first.getDuration());
        assertEquals(1, first.getPlayControl());
        // No mime type is set on either Track, yet the item must report audio/mpeg.
        assertEquals("audio/mpeg", first.getMimeType());
        IndexParser.IndexItem second = items.get(1);
        assertEquals(2, second.getTrackNumber());
        assertEquals("Encore", second.getTitle());
        assertEquals(3725000, second.getPosition());
        assertEquals(0, second.getDuration());
        assertEquals(0, second.getPlayControl());
    }
}
