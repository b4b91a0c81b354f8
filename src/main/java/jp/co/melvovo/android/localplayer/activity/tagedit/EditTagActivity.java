/*
 * Shows one editable row per track and one shared cover preview, then writes the edits back
 * through UpdateTagTask. The loader built from the URI extra delivers the tracks to
 * onLoadFinished, which fills items and inflates a row for each in the same order. At the same
 * index, shownLyrics keeps the lyrics that row started with. The cover button lets the user pick
 * an image whose URI is kept in albumArtPath. save reads every row back into its item by index and
 * passes all items to the task, whose completion closes the screen.
 */
package jp.co.melvovo.android.localplayer.activity.tagedit;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.core.bean.MediaItem;
import jp.co.melvovo.android.localplayer.core.dialog.ImageFileSelectDialog;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.media.Cache;
import jp.co.melvovo.android.localplayer.media.Track;
import jp.co.melvovo.android.localplayer.util.Environments;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Edits the title, artist, album and lyrics of the tracks whose URIs come in the extra
 * "key.target.uris", and one cover picked for all of them; saving runs UpdateTagTask.
 */
public class EditTagActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<MediaItem>>,
        View.OnClickListener {
    private static final String TAG = EditTagActivity.class.getSimpleName();

    /**
     * Starts empty so the cover and save buttons work before loading ends; the loader's list
     * replaces it.
     */
    private List<MediaItem> items = new ArrayList<MediaItem>();
    /**
     * Parallel to items: entry i holds the lyrics loaded for row i, which may be null.
     */
    private List<String> shownLyrics = new ArrayList<String>();
    /**
     * A file URI chosen in the dialog. It stays null until then and is applied to every item on
     * save.
     */
    private String albumArtPath;
    private LinearLayout list;
    private ImageView cover;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_edit_tag;
    }

    @Override
    public void initView() {
        setSupportActionBar(toolbar);
        setTitle(R.string.menu_edit_tags);
        list = (LinearLayout) findViewById(R.id.list);
        cover = (ImageView) findViewById(R.id.coverView);
        findViewById(R.id.button_cover).setOnClickListener(this);
        findViewById(R.id.button_save).setOnClickListener(this);
        getSupportLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Override
    public Loader<List<MediaItem>> onCreateLoader(int id, Bundle args) {
        return new TrackListLoader(this, getIntent().getStringArrayExtra("key.target.uris"));
    }

    @Override
    public void onLoadFinished(Loader<List<MediaItem>> loader, List<MediaItem> data) {
        items = data;
        list.removeAllViews();
        // Rows and their starting lyrics are rebuilt together, so a second delivery keeps both
        // lists in step with items.
        shownLyrics.clear();
        for (MediaItem item : items) {
            ITrack track = (ITrack) item.data;
            View row = getLayoutInflater().inflate(R.layout.edit_tag_row, list, false);
            ((EditText) row.findViewById(R.id.edit_title)).setText(track.getTitle2());
            ((EditText) row.findViewById(R.id.edit_artist)).setText(track.getArtist());
            ((EditText) row.findViewById(R.id.edit_album)).setText(track.getAlbum());
            String lyrics = CacheIndexHelper.getLyrics(this, track.getPath());
            ((EditText) row.findViewById(R.id.edit_lyrics)).setText(lyrics);
            shownLyrics.add(lyrics);
            list.addView(row);
        }
        if (!items.isEmpty()) {
            ITrack first = (ITrack) items.get(0).data;
            // The preview shows the first track's art; the art of the other tracks is not shown.
            showCover(MiscUtils.getAlbumArtUri(this, null, first.getAlbumArtPath()));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MediaItem>> loader) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_cover) {
            selectCover();
        } else if (v.getId() == R.id.button_save) {
            save();
        }
    }

    /** Browsing starts in the folder of the first track. */
    private void selectCover() {
        // Falls back to the storage root when there are no items or when the first track has no
        // local file with a parent folder.
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (!items.isEmpty()) {
            File file = Environments.getFileForSource(this, ((ITrack) items.get(0).data).getPath());
            if (file != null && file.getParentFile() != null) {
                dir = file.getParent();
            }
        }
        ImageFileSelectDialog dialog = ImageFileSelectDialog.newInstance(dir);
        dialog.setCallback(new ImageFileSelectDialog.FolderSelectDialogCallback() {
            @Override
            public void onFolderSelected(File file) {
                // Picking only updates the preview and albumArtPath; the tracks change only on
                // save.
                albumArtPath = Uri.fromFile(file).toString();
                showCover(albumArtPath);
            }
        });
        dialog.show(getSupportFragmentManager(), TAG);
    }

    private void showCover(String uri) {
        if (uri != null) {
            ImageLoader.getInstance().displayImage(uri, cover);
        }
    }

    /** Edited lyrics are passed in the extra (cache) or tag (track) field, where UpdateTagTask reads them. */
    private void save() {
        for (int i = 0; i < items.size(); i++) {
            // Row i belongs to items.get(i), because onLoadFinished added the rows in that order.
            View row = list.getChildAt(i);
            String title = ((EditText) row.findViewById(R.id.edit_title)).getText().toString();
            String artist = ((EditText) row.findViewById(R.id.edit_artist)).getText().toString();
            String album = ((EditText) row.findViewById(R.id.edit_album)).getText().toString();
            String lyrics = ((EditText) row.findViewById(R.id.edit_lyrics)).getText().toString();
            // Keeps no lyrics distinct from empty lyrics: a track loaded with null and left blank
            // saves null, while one loaded with "" and left blank saves "". Any typed text is
            // saved as it is.
            if (lyrics.length() == 0 && shownLyrics.get(i) == null) {
                lyrics = null;
            }
            Object data = items.get(i).data;
            // Items that are not Cache are cast to Track, so the loader must deliver only these
            // two types.
            if (data instanceof Cache) {
                Cache cache = (Cache) data;
                cache.setTitle(title);
                cache.setArtist(artist);
                cache.setAlbum(album);
                cache.setExtra(lyrics);
            } else {
                Track track = (Track) data;
                track.setTitle(title);
                track.setArtist(artist);
                track.setAlbum(album);
                track.setTag(lyrics);
            }
            if (albumArtPath != null) {
                // setPath stores the album art path
                ((ITrack) data).setPath(albumArtPath);
            }
        }
        new UpdateTagTask(this) {
            @Override
            protected void onPostExecute(String result) {
                // The toast and finish come after the base task's own post-processing.
                super.onPostExecute(result);
                Toast.makeText(EditTagActivity.this, R.string.msg_edited, Toast.LENGTH_SHORT).show();
                finish();
            }
        }.execute(items.toArray(new MediaItem[0]));
    }
}
