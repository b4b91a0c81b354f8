package jp.co.melvovo.android.localplayer.db.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two providers as the manifest registers them, through the app's ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void playOrderRowInsertQueryUpdateDelete() {
        ContentValues v = new ContentValues();
        v.put("f_index", 0);
        v.put("f_uri", "file:///music/a.mp3");
        v.put("f_title", "A");
        Uri row = resolver.insert(PlayOrderContentProvider.playOrderUri, v);
        assertNotNull(row);

        ContentValues u = new ContentValues();
        u.put("f_title", "A2");
        assertEquals(1, resolver.update(row, u, null, null));
        try (Cursor c = resolver.query(PlayOrderContentProvider.playOrderUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("A2", c.getString(c.getColumnIndexOrThrow("f_title")));
        }
        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor c = resolver.query(PlayOrderContentProvider.playOrderUri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void playlistWithTwoItems() {
        ContentValues p = new ContentValues();
        p.put("f_title", "Mix");
        p.put("f_count", 2);
        long listId = ContentUris.parseId(resolver.insert(PlaylistContentProvider.playlistUri, p));
        Uri[] items = new Uri[2];
        for (int i = 0; i < 2; i++) {
            ContentValues v = new ContentValues();
            v.put("f_index", i);
            v.put("f_uri", "file:///music/" + i + ".mp3");
            v.put("f_playlist_id", listId);
            items[i] = resolver.insert(PlaylistContentProvider.playlistItemUri, v);
        }

        ContentValues u = new ContentValues();
        u.put("f_title", "Mix 2");
        assertEquals(1, resolver.update(ContentUris.withAppendedId(PlaylistContentProvider.playlistUri, listId), u, null, null));
        assertEquals(1, resolver.delete(items[0], null, null));

        try (Cursor c = resolver.query(PlaylistContentProvider.playlistItemUri, null,
                "f_playlist_id = ?", new String[] {Long.toString(listId)}, "f_index")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("file:///music/1.mp3", c.getString(c.getColumnIndexOrThrow("f_uri")));
        }
        try (Cursor c = resolver.query(ContentUris.withAppendedId(PlaylistContentProvider.playlistUri, listId), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Mix 2", c.getString(c.getColumnIndexOrThrow("f_title")));
        }
    }
}
