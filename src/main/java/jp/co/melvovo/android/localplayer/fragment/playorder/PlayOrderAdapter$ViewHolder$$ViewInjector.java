/*
 * Copies each row widget of a play order list into the matching ViewHolder field, and can clear
 * them again. inject looks up each view by its resource id in source through the ButterKnife
 * Finder and casts it to the field's type; findRequiredView fails, naming the field, when an id is
 * missing from the layout. reset sets every field back to null so the holder no longer keeps the
 * row views.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;
import jp.co.melvovo.android.localplayer.R;

public class PlayOrderAdapter$ViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, PlayOrderAdapter.ViewHolder target, Object source) {
        target.textTitle = (TextView) finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
        target.textContents = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
        target.textDuration = (TextView) finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
        target.imageCacheState = (ImageView) finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
        target.barVisualizerView = (BarVisualizationView) finder.findRequiredView(source, R.id.bar_visualizer_view, "field 'mBarVisualizerView'");
        target.albumArtImage = (ImageView) finder.findRequiredView(source, R.id.album_art_image, "field 'mAlbumArtImage'");
        target.imageLoading = finder.findRequiredView(source, R.id.image_loading, "field 'mImageLoading'");
        target.ratingBar = (RatingBar) finder.findRequiredView(source, R.id.ratingBar, "field 'ratingBar'");
    }

    /**
     * Must cover the same eight fields as inject so that no view reference is left behind.
     */
    public static void reset(PlayOrderAdapter.ViewHolder target) {
        target.textTitle = null;
        target.textContents = null;
        target.textDuration = null;
        target.imageCacheState = null;
        target.barVisualizerView = null;
        target.albumArtImage = null;
        target.imageLoading = null;
        target.ratingBar = null;
    }
}
