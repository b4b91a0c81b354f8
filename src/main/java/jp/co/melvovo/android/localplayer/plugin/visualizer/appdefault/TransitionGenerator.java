package jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault;

import android.graphics.RectF;

/**
 * A strategy for defining ken burns style transitions for a drawable.
 */
public interface TransitionGenerator {

    /**
     * Returns the next {@link Transition} to use to animate a drawable around
     * the view.
     */
    public Transition nextTransition(RectF viewPort, RectF drawableBounds);

}
