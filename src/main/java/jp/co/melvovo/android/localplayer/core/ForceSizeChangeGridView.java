/*
 * A GridView that lets callers re-run its size-change callback on demand, passing its current
 * dimensions instead of waiting for an actual resize.
 */
package jp.co.melvovo.android.localplayer.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ForceSizeChangeGridView extends GridView {

    
    public ForceSizeChangeGridView(Context context) {
        super(context);
    }

    public ForceSizeChangeGridView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public ForceSizeChangeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void forceOnSizeChanged(){
        @SuppressWarnings("unused")
        int w = getWidth();
        // The current size is passed as both new and old, so the reported change is zero.
        onSizeChanged(getWidth(),getHeight(),getWidth(),getHeight());
    }
}
