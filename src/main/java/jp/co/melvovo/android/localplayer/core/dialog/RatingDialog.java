/*
 * Shows a rating bar for a group of library items. It starts the bar at the rounded-up average of
 * the items' stored ratings and writes any new rating back to all of them. Tracks are matched by
 * path, albums by album plus artist, and artists by artist name; the local and Ampache variants
 * use the same columns. Each change is written through the content resolver and then announced
 * with an UpdateRatingEvent. Once a rating has been made, a touch that reaches the dialog itself
 * closes it.
 */
package jp.co.melvovo.android.localplayer.core.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.RatingBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.ITrack;
import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.db.CacheIndexHelper;
import jp.co.melvovo.android.localplayer.db.provider.PlayOrderContentProvider;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import jp.co.melvovo.android.localplayer.fragment.playorder.UpdateRatingEvent;
import jp.co.melvovo.android.localplayer.media.AlbumInfo;
import jp.co.melvovo.android.localplayer.media.ArtistInfo;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public class RatingDialog extends Dialog implements RatingBar.OnRatingBarChangeListener{
    private static final String TAG = RatingDialog.class.getSimpleName();
    /**
     * Items both read and written by this dialog; entries whose payload is none of the five
     * handled types are skipped by updateRating and by onRatingChanged.
     */
    private List<RecyclerItem> items;
    private RatingBar ratingBar;
    /**
     * Set by the first rating change; until then touches never dismiss the dialog.
     */
    private boolean rated = false;

    public RatingDialog(Context context, List<RecyclerItem> items) {
        super(context);
        this.items = items;
        // Title removal must be requested before setContentView, which runs later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.debug(TAG, "RatingDialog.onTouchEvent");
        // Dialog.onTouchEvent only receives touches that no child view consumed, such as taps
        // outside the window; after rating, such a touch closes the dialog unless the rating bar
        // holds focus.
        if (rated) {
            if(getWindow().getCurrentFocus() == null || getWindow().getCurrentFocus().getId() != ratingBar.getId() ) {
                this.dismiss();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /** Called when the dialog is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_rating);

        ratingBar = (RatingBar)findViewById(R.id.ratingBar);

        // Must come before the listener is attached, otherwise this setRating would fire
        // onRatingChanged and overwrite every item with the average.
        updateRating();

        ratingBar.setOnRatingBarChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LogUtil.debug(TAG, "Dialog dispatchTouchEvent");
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sums the cached rating of each supported item and shows the mean rounded up, e.g. stored
     * ratings 3 and 4 give 7 / 2 = 3.5, shown as 4.
     */
    private void updateRating() {
        // Counts only items that added a rating, so unsupported entries do not pull the average
        // down.
        int loop = 0;
        float rating = 0;
        try {
            for(RecyclerItem item: items) {
                if(item.getItem() instanceof ITrack) {
                    ITrack track = (ITrack) item.getItem();
                    rating += CacheIndexHelper.getRatingByUri(getContext(), track.getPath());
                    loop++;
                } else if(item.getItem() instanceof AlbumInfo) {
                    AlbumInfo info = (AlbumInfo) item.getItem();
                    rating += CacheIndexHelper.getRatingByAlbumArtist(getContext(), info.album, info.artist);
                    loop++;
                } else if(item.getItem() instanceof AmpacheAlbum) {
                    AmpacheAlbum info = (AmpacheAlbum) item.getItem();
                    rating += CacheIndexHelper.getRatingByAlbumArtist(getContext(), info.name, info.artistName);
                    loop++;
                } else if(item.getItem() instanceof ArtistInfo) {
                    ArtistInfo info = (ArtistInfo) item.getItem();
                    rating += CacheIndexHelper.getRatingByArtist(getContext(), info.artist);
                    loop++;
                } else if(item.getItem() instanceof AmpacheArtist) {
                    AmpacheArtist info = (AmpacheArtist) item.getItem();
                    rating += CacheIndexHelper.getRatingByArtist(getContext(), info.name);
                    loop++;
                }
            }
        }finally {
            // Runs even if a lookup throws, so the bar shows the average of the items read so far;
            // with no supported item, including an empty list, it shows 0 rather than 0f / 0f,
            // which is NaN.
            if(loop > 0) {
                ratingBar.setRating((float)Math.ceil(rating / (float)loop));
            } else {
                ratingBar.setRating(0f);
            }
        }
    }

    /**
     * Writes the new value for every supported item whether or not the change came from the user,
     * then posts one event; other item types are left out of both the writes and the event's list.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        LogUtil.debug(TAG, "rating=" + rating);
        rated = true;
        List<RecyclerItem> focusedItems = new ArrayList<RecyclerItem>();

        for(RecyclerItem item: items) {
            if(item.getItem() instanceof ITrack) {
                ITrack track = (ITrack) item.getItem();
                ContentValues values = new ContentValues();
                // The same column is written for all three rating URIs; only the URI and the where
                // clause change with the item type.
                values.put("f_rating", rating);

                getContext().getContentResolver().update(
                        PlayOrderContentProvider.ratingUri, values,
                        "f_rating_uri = ?",
                        new String[] {
                                track.getPath()
                        });
                focusedItems.add(item);

            } else if(item.getItem() instanceof AlbumInfo) {
                AlbumInfo info = (AlbumInfo) item.getItem();

                ContentValues values = new ContentValues();
                values.put("f_rating", rating);

                // Album ratings are keyed by the album and artist pair, so albums with the same
                // name by different artists keep separate ratings.
                getContext().getContentResolver().update(
                        PlayOrderContentProvider.albumRatingUri, values,
                        "f_rating_album = ? AND f_rating_artist = ?",
                        new String[] {
                                info.album,
                                info.artist
                        });
                focusedItems.add(item);

            } else if(item.getItem() instanceof AmpacheAlbum) {
                AmpacheAlbum info = (AmpacheAlbum) item.getItem();

                ContentValues values = new ContentValues();
                values.put("f_rating", rating);

                // Ampache albums update the same album rows, keyed by their name and artistName.
                getContext().getContentResolver().update(
                        PlayOrderContentProvider.albumRatingUri, values,
                        "f_rating_album = ? AND f_rating_artist = ?",
                        new String[] {
                                info.name,
                                info.artistName
                        });
                focusedItems.add(item);

            } else if(item.getItem() instanceof ArtistInfo) {
                ArtistInfo info = (ArtistInfo) item.getItem();

                ContentValues values = new ContentValues();
                values.put("f_rating", rating);

                getContext().getContentResolver().update(
                        PlayOrderContentProvider.artistRatingUri, values,
                        "f_rating_artist = ?",
                        new String[] {
                                info.artist
                        });
                focusedItems.add(item);

            } else if(item.getItem() instanceof AmpacheArtist) {
                AmpacheArtist info = (AmpacheArtist) item.getItem();

                ContentValues values = new ContentValues();
                values.put("f_rating", rating);

                getContext().getContentResolver().update(
                        PlayOrderContentProvider.artistRatingUri, values,
                        "f_rating_artist = ?",
                        new String[] {
                                info.name
                        });
                focusedItems.add(item);

            }
        }

        // Posted once, after every update call has returned; the list is empty when no item had a
        // supported type.
        EventBus.getDefault().post(new UpdateRatingEvent(focusedItems, rating));
    }
}
