/*
 * Binds the seven views of PlaylistAdapter.MediaItemViewHolder for ButterKnife. inject finds each
 * view by id in the source, casts it and assigns it to the holder's field, and reset clears all
 * seven so the holder drops its view references.
 */
package jp.co.melvovo.android.localplayer.fragment.playlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.fragment.view.BarVisualizationView;

public class PlaylistAdapter$MediaItemViewHolder$$ViewInjector {
    /**
     * Some ids and descriptions differ from the field they fill: mBarVisualizerView goes to
     * barVisualizerView, mImageView to imageView, and mTextSubLayout to subLayout, which stays an
     * uncast View.
     */
    public static void inject(ButterKnife.Finder finder, final PlaylistAdapter.MediaItemViewHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.textTitle, "field 'textTitle'");
        target.textTitle = (TextView)view;

        view = finder.findRequiredView(source, R.id.textContents, "field 'textContents'");
        target.textContents = (TextView)view;

        view = finder.findRequiredView(source, R.id.textDuration, "field 'textDuration'");
        target.textDuration = (TextView)view;

        view = finder.findRequiredView(source, R.id.imageCacheState, "field 'imageCacheState'");
        target.imageCacheState = (ImageView)view;

        view = finder.findRequiredView(source, R.id.bar_visualizer_view, "field 'mBarVisualizerView'");
        target.barVisualizerView = (BarVisualizationView)view;

        view = finder.findRequiredView(source, R.id.mImageView, "field 'mImageView'");
        target.imageView = (ImageView)view;

        view = finder.findRequiredView(source, R.id.mTextSubLayout, "field 'mTextSubLayout'");
        target.subLayout = view;
    }

    public static void reset(PlaylistAdapter.MediaItemViewHolder target) {
        target.textTitle = null;
        target.textContents = null;
        target.textDuration = null;
        target.imageCacheState = null;
        target.barVisualizerView = null;
        target.imageView = null;
        target.subLayout = null;
    }
}
