/*
 * Builds two tagged MP3 files, queues and plays them, stores lyrics for the first, and opens the
 * tag editor through the main screen's EDIT selection event. The tests check the editor's rows
 * against the tags and lyrics. They also check that saving writes edits and a picked cover to the
 * cache index table, the play order table, the stored lyrics and the files' ID3v2 tags. Many steps
 * finish asynchronously, so waitFor polls a condition while idling the player screen.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;

/**
 * The tag editor opened from a selection of two queued MP3 files of the media library.
 */
@RunWith(RobolectricTestRunner.class)
public class EditTagActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerScreen screen;
    private MainActivity activity;
    private File morning;
    private File evening;
    private EditTagActivity editor;

    @Before
    public void setUp() throws Exception {
        screen = new PlayerScreen(tmp.getRoot());
        // Both files are added to screen.songs before launch().
        morning = mp3("morning.mp3", "Morning", "Band A", "First");
        evening = mp3("evening.mp3", "Evening", "Band B", "Second");
        activity = screen.launch();
        screen.play(0, 1);
        // Only the first song gets lyrics, which is why row 1's lyrics field opens empty.
        CacheIndexHelper.saveLyrics(activity, uri(morning), "la la");
        editor = openEditor();
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void opensWithTheTitleArtistAlbumAndLyricsOfTheSelection() {
        assertEquals(2, rows().getChildCount());
        assertRow(0, "Morning", "Band A", "First", "la la");
        assertRow(1, "Evening", "Band B", "Second", "");
    }

    @Test
    public void savingChangesTheLibraryTheQueueAndTheFiles() throws Exception {
        // Only row 1 is edited, so row 0 must keep its values.
        field(1, R.id.edit_title).setText("Night");
        field(1, R.id.edit_artist).setText("Band C");
        field(1, R.id.edit_album).setText("Third");
        field(1, R.id.edit_lyrics).setText("hush");
        save();

        assertEquals(activity.getString(R.string.msg_edited), ShadowToast.getTextOfLatestToast());
        assertEquals("Night|Band C|Third", row(PlayOrderContentProvider.cacheIndexUri, evening));
        assertEquals("Night|Band C|Third", row(PlayOrderContentProvider.playOrderUri, evening));
        // The untouched song keeps its values, which shows the edit went to one row only.
        assertEquals("Morning|Band A|First", row(PlayOrderContentProvider.cacheIndexUri, morning));
        assertEquals("hush", CacheIndexHelper.getLyrics(activity, uri(evening)));
        // Read back from the file itself, so this shows the tag was rewritten on disk, lyrics
        // included.
        ID3v2 tag = new Mp3File(evening).getId3v2Tag();
        assertEquals("Night", tag.getTitle());
        assertEquals("Band C", tag.getArtist());
        assertEquals("Third", tag.getAlbum());
        assertEquals("hush", tag.getLyrics());
    }

    @Test
    public void anImagePickedFromTheFolderBecomesTheCover() throws Exception {
        File cover = new File(tmp.getRoot(), "cover.png");
        // An 8×8 PNG placed in the same folder as the songs, where the chooser lists it.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", cover);
        editor.findViewById(R.id.button_cover).performClick();
        pick("cover.png");
        save();

        String art = Uri.fromFile(cover).toString();
        // The one cover goes to both songs of the selection, stored as the image's file URI.
        assertEquals(art, albumArt(PlayOrderContentProvider.cacheIndexUri, morning));
        assertEquals(art, albumArt(PlayOrderContentProvider.cacheIndexUri, evening));
        assertEquals(art, albumArt(PlayOrderContentProvider.playOrderUri, evening));
        // Only morning's file is checked for the embedded image.
        assertNotNull(new Mp3File(morning).getId3v2Tag().getAlbumImage());
    }

    /** Taps the file of that name in the image chooser the editor shows. */
    private void pick(String name) throws Exception {
        PlayerScreen.idle(0);
        // The chooser is a DialogFragment tagged with the editor's simple class name.
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(EditTagActivity.class.getSimpleName());
        final ListView list = (ListView) dialog.getDialog().findViewById(android.R.id.list);
        // Waits until the listing has more than one entry, because the folder holds the songs as
        // well as the image.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 1;
            }
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view is built for each position to read its name, then clicked with the
            // position as its id.
            View v = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) v.findViewById(R.id.textName)).getText().toString())) {
                list.performItemClick(v, i, i);
                PlayerScreen.idle(0);
                return;
            }
        }
        // Reached when no entry shows that name.
        throw new AssertionError(name + " is not listed");
    }

    /** Opens the editor as the selection's edit action does. */
    private EditTagActivity openEditor() throws Exception {
        ArrayList<RecyclerItem> items = new ArrayList<RecyclerItem>();
        items.add(new RecyclerItem(CacheIndexHelper.findCacheByUri(activity, uri(morning))));
        items.add(new RecyclerItem(CacheIndexHelper.findCacheByUri(activity, uri(evening))));
        // Posts the same event that the selection's edit action posts, and the main screen answers
        // by starting the editor.
        EventBus.getDefault().post(new MainActivity.SelectActionEvent(MainActivity.SelectAction.EDIT, items));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        final EditTagActivity e = Robolectric.buildActivity(EditTagActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The rows are filled after setup, so this waits until there is one row per
                // selected song.
                return ((LinearLayout) e.findViewById(R.id.list)).getChildCount() == 2;
            }
        });
        return e;
    }

    private void save() throws Exception {
        editor.findViewById(R.id.button_save).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The tests take finishing as the end of the save and make their assertions right
                // after it.
                return editor.isFinishing();
            }
        });
    }

    /**
     * Polls every 20 ms, idling the player screen each time, for up to 60 s. If the condition
     * still fails after that, the final assertTrue fails the test. It is package-private so other
     * tests in this package can use it.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            PlayerScreen.idle(20);
        }
        assertTrue(condition.call());
    }

    private LinearLayout rows() {
        return (LinearLayout) editor.findViewById(R.id.list);
    }

    private EditText field(int row, int id) {
        return (EditText) rows().getChildAt(row).findViewById(id);
    }

    private void assertRow(int row, String title, String artist, String album, String lyrics) {
        assertEquals(title, field(row, R.id.edit_title).getText().toString());
        assertEquals(artist, field(row, R.id.edit_artist).getText().toString());
        assertEquals(album, field(row, R.id.edit_album).getText().toString());
        assertEquals(lyrics, field(row, R.id.edit_lyrics).getText().toString());
    }

    /**
     * Reads the title, artist and album of the song's row, matched by its file URI, and joins them
     * with | as in Night|Band C|Third. It fails if the table has no such row, and
     * try-with-resources closes the cursor.
     */
    private String row(Uri table, File song) {
        try (Cursor c = activity.getContentResolver().query(table, new String[] { "f_title", "f_artist", "f_album" },
                "f_uri = ?", new String[] { uri(song) }, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2);
        }
    }

    private String albumArt(Uri table, File song) {
        try (Cursor c = activity.getContentResolver().query(table, new String[] { "f_albumart" },
                "f_uri = ?", new String[] { uri(song) }, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private static String uri(File file) {
        return Uri.fromFile(file).toString();
    }

    /** 3 s of silent MPEG-1 Layer III frames with an ID3v2 tag, queued like PlayerScreen's songs. */
    private File mp3(String name, String title, String artist, String album) throws Exception {
        // The frames go to a .raw file first, because mp3agic saves the tagged copy to a different
        // path from the one it read.
        File raw = tmp.newFile(name + ".raw");
        // Every frame gets the same first three bytes with the rest left zero, and 115 copies are
        // written.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(raw)) {
            for (int i = 0; i < 115; i++) out.write(frame);
        }
        // mp3agic parses the raw file, attaches the tag and saves the result under the final name.
        Mp3File mp3 = new Mp3File(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        mp3.setId3v2Tag(tag);
        File file = new File(tmp.getRoot(), name);
        mp3.save(file.getPath());
        raw.delete();
        // Robolectric's player needs media info for the URI: 3000 ms long with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.app, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Queued along with the screen's other songs.
        screen.songs.add(file);
        return file;
    }
}
