/*
 * Marks a span of "one" from the now-playing page, then opens the bookmark screen, checks the
 * listed entry, and taps it. The bookmark button is tapped at about 5 s and again 3 s later, and a
 * name is given in the dialog. The bookmark screen loads in the background and is polled. The tap
 * replaces the queue with a single row that plays only that span and then stops.
 */
package jp.co.melvovo.android.localplayer.fragment.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.activity.PlayerScreen;
import jp.co.melvovo.android.localplayer.activity.SubMainActivity;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;

/** The bookmark screen of the drawer, with a span of "one" marked on the now-playing page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class BookmarkFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PlayerScreen screen;

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void theScreenListsTheSavedBookmarkAndATapPlaysItsSpan() throws Exception {
        screen = new PlayerScreen(tmp.getRoot(), "one", "two");
        MainActivity main = screen.launch();
        screen.play(0, 1);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        PlayerScreen.idle(500);
        ServiceHolder holder = main.getServiceHolder();
        // The first bookmark tap comes at 5 s and the second 3 s of play later. That makes the
        // span 0:05 to 0:08, as the row text shows.
        holder.seek(5000);
        PlayerScreen.idle(100);
        main.findViewById(R.id.text_state_bookmark).performClick();
        screen.deliver();
        PlayerScreen.idle(3000);
        main.findViewById(R.id.text_state_bookmark).performClick();
        screen.deliver();
        assertFalse(holder.isPlaying()); // the player pauses while the name is asked for
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("chorus");
        // Confirming with "chorus" saves the bookmark under that name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerScreen.idle(100);

        // The fragment.name extra picks which screen SubMainActivity shows.
        Intent intent = new Intent(screen.app, SubMainActivity.class).putExtra("fragment.name", "fragment.name.bookmark");
        SubMainActivity activity = Robolectric.buildActivity(SubMainActivity.class, intent).setup().get();
        assertEquals("Bookmarks", activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.id_recycler);
        // The list loads off the main thread, so this polls in real time for up to 60 s and idles
        // the looper 100 ms each pass until two children exist. The bookmark is the second one.
        for (long end = System.currentTimeMillis() + 60000; list.getChildCount() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            PlayerScreen.idle(100);
        }
        View row = list.getChildAt(1);
        assertEquals("chorus", ((TextView) row.findViewById(R.id.textName)).getText().toString());
        assertEquals("one [0:05 - 0:08] - one.mp3", ((TextView) row.findViewById(R.id.textContents)).getText().toString());

        // The toast count is taken before the tap, because the end of the queue replacement shows
        // up as a new toast.
        int toasts = ShadowToast.shownToastCount();
        row.performClick();
        // the queue is replaced in the background; the count it shows at the end
        for (long end = System.currentTimeMillis() + 60000; ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            PlayerScreen.idle(0);
        }
        screen.deliver();
        assertTrue(holder.isPlaying());
        // The queue now holds only the bookmarked span. Its start is 5000 ms and its length 3000
        // ms, each allowed ±300 ms for timing, and f_control is 1.
        try (Cursor c = activity.getContentResolver().query(PlayOrderContentProvider.playOrderUri,
                new String[] { "f_title", "f_position", "f_duration", "f_control" }, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("one", c.getString(0));
            assertEquals(5000, c.getLong(1), 300);
            assertEquals(3000, c.getLong(2), 300);
            assertEquals(1, c.getInt(3));
        }
        // the span plays from the bookmark's position to its end (5 s + 3 s into the song)
        PlayerScreen.idle(2000);
        // About 7 s into the song, so it is still inside the span.
        assertTrue(holder.isPlaying());
        PlayerScreen.idle(2000);
        screen.deliver();
        // About 9 s in, past the 8 s end, so playback has stopped on its own.
        assertFalse(holder.isPlaying());
    }
}
