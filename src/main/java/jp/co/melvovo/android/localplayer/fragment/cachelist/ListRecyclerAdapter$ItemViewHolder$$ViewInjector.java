/*
 * Fills the nine view fields of a list row holder from the row layout by resource id, casting each
 * one to its widget type. Reset sets every field back to null so the holder no longer refers to
 * those views.
 */
package jp.co.melvovo.android.localplayer.fragment.cachelist;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

// ButterKnife finds this class by the holder's class name.
public class ListRecyclerAdapter$ItemViewHolder$$ViewInjector {
    /**
     * Each lookup is required, so a row layout that lacks any one of these ids fails here.
     */
    public static void inject(ButterKnife.Finder finder, final ListRecyclerAdapter.ItemViewHolder target, Object source) {
        target.textTitle = (TextView) finder.findRequiredView(source, R.id.text_title, "field 'textTitle'");
        target.textContents = (TextView) finder.findRequiredView(source, R.id.text_contents, "field 'textContents'");
        target.textDuration = (TextView) finder.findRequiredView(source, R.id.text_duration, "field 'textDuration'");
        target.imageCacheState = (ImageView) finder.findRequiredView(source, R.id.image_cache_state, "field 'imageCacheState'");
        // The quoted text is only the name used in the error raised for a missing id, so it does
        // not have to match the field name.
        target.barVisualizer = (BarVisualizationView) finder.findRequiredView(source, R.id.tbar_visualizer, "field 'mBarVisualizerView'");
        target.imageView = (ImageView) finder.findRequiredView(source, R.id.image_view, "field 'mImageView'");
        // Kept as a plain View because the adapter only switches its visibility.
        target.imageLoading = finder.findRequiredView(source, R.id.image_loading, "field 'mImageLoading'");
        target.textSubLayout = finder.findRequiredView(source, R.id.text_sub_layout, "field 'mTextSubLayout'");
        target.ratingBar = (RatingBar) finder.findRequiredView(source, R.id.ratingBar, "field 'ratingBar'");
    }

    /**
     * Clears the same nine fields that inject sets.
     */
    public static void reset(ListRecyclerAdapter.ItemViewHolder target) {
        target.textTitle = null;
        target.textContents = null;
        target.textDuration = null;
        target.imageCacheState = null;
        target.barVisualizer = null;
        target.imageView = null;
        target.imageLoading = null;
        target.textSubLayout = null;
        target.ratingBar = null;
    }
}
