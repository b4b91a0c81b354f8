/*
 * Connects a BoxAdapter media row to its seven views. inject finds each one by id in the source
 * through ButterKnife's Finder, casts it to the field's type and stores it in the holder, and
 * reset nulls the same fields. Every lookup is required, so a layout that lacks any of these ids
 * fails here rather than later during binding.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

public class BoxAdapter$MediaItemViewHolder$$ViewInjector {
    public static void inject(final ButterKnife.Finder finder, final BoxAdapter.MediaItemViewHolder target, Object source) {
        target.textTitle = (TextView) finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
        target.textContents = (TextView) finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
        target.textDuration = (TextView) finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
        target.imageCacheState = (ImageView) finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
        // The description text is only used in the error raised when the id is missing; the view
        // goes into visualizerView either way.
        target.visualizerView = (BarVisualizationView) finder.findRequiredView(source, R.id.barVisualizerView, "field 'mBarVisualizerView'");
        target.imageView = (ImageView) finder.findRequiredView(source, R.id.imageView, "field 'mImageView'");
        // subLayout is a plain View, so no cast is needed.
        target.subLayout = finder.findRequiredView(source, R.id.textSubLayout, "field 'mTextSubLayout'");
    }

    public static void reset(BoxAdapter.MediaItemViewHolder target) {
        target.textTitle = null;
        target.textContents = null;
        target.textDuration = null;
        target.imageCacheState = null;
        target.visualizerView = null;
        target.imageView = null;
        target.subLayout = null;
    }
}
