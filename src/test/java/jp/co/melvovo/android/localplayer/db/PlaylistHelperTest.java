package jp.co.melvovo.android.localplayer.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvovo.android.localplayer.core.bean.MediaMetaInfo;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.db.provider.PlaylistContentProvider;

/** The app's own playlists: the snapshot taken after a registration, and saving an edited one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void registrationSnapshotsThePlayOrderIntoANewPlaylist() throws Exception {
        for (int i = 1; i <= 2; i++) {
            ContentValues v = new ContentValues();
            v.put("f_index", i);
            v.put("f_uri", "file:///music/" + i + ".mp3");
            v.put("f_title", "T" + i);
            resolver.insert(PlayOrderContentProvider.playOrderUri, v);
        }
        new PlaylistHelper().createPlaylist(context, "Album", "T1, T2");
        PlaylistHelper.executor.submit(() -> { }).get();

        long id;
        try (Cursor c = resolver.query(PlaylistContentProvider.playlistUri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Album", c.getString(c.getColumnIndexOrThrow("f_title")));
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow("f_count")));
            id = c.getLong(c.getColumnIndexOrThrow("_id"));
        }
        assertEquals("file:///music/1.mp3,file:///music/2.mp3", itemUris(id));
    }

    @Test
    public void savingAnEditedPlaylistReplacesItsItems() {
        ContentValues p = new ContentValues();
        p.put("f_title", "Mix");
        p.put("f_count", 2);
        long id = ContentUris.parseId(resolver.insert(PlaylistContentProvider.playlistUri, p));
        for (int i = 1; i <= 2; i++) {
            ContentValues v = new ContentValues();
            v.put("f_index", i - 1);
            v.put("f_uri", "file:///music/" + i + ".mp3");
            v.put("f_playlist_id", id);
            resolver.insert(PlaylistContentProvider.playlistItemUri, v);
        }

        PlaylistHelper.replacePlaylistItems(context, id, new RecyclerItem[] {
                new RecyclerItem(new MediaMetaInfo("/music/2.mp3", "audio/mpeg"))});

        assertEquals("file:///music/2.mp3", itemUris(id));
        try (Cursor c = resolver.query(ContentUris.withAppendedId(PlaylistContentProvider.playlistUri, id),
                null, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("f_count")));
        }
    }

    private String itemUris(long playlistId) {
        StringBuilder uris = new StringBuilder();
        try (Cursor c = resolver.query(PlaylistContentProvider.playlistItemUri, new String[] {"f_uri"},
                "f_playlist_id = ?", new String[] {Long.toString(playlistId)}, "f_index")) {
            while (c.moveToNext()) {
                uris.append(uris.length() > 0 ? "," : "").append(c.getString(0));
            }
        }
        return uris.toString();
    }
}
