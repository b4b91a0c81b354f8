/*
 * A View that hosts an EqualizerMeterRenderer. setData() hands new spectrum and level data to the
 * renderer and marks the view dirty, and invalidateIfDirty() turns that into one redraw. onDraw()
 * has the renderer paint into an offscreen bitmap, then copies that bitmap to the screen.
 */
package jp.co.melvovo.android.localplayer.fragment.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import jp.co.melvovo.android.localplayer.util.FFTUtils;

public class EqualizerMeterVisualizerView extends View {
    private EqualizerMeterRenderer renderer;
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private boolean dirty = true;
    
    public EqualizerMeterVisualizerView(Context context) {
        this(context, null);
    }
    public EqualizerMeterVisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * defStyle is accepted, but super receives only context and attrs.
     */
    public EqualizerMeterVisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        
        renderer = new EqualizerMeterRenderer(context);
    }

    public void setData(FFTUtils.FftData fftData, FFTUtils.MeasurementPeakRms measurementData) {
    	dirty = true;

        renderer.setFftData(fftData);
        renderer.setRmsData(measurementData);
    }

    /**
     * Unlike the bar view, this does not check visibility before invalidating.
     */
    public void invalidateIfDirty() {
    	if(dirty) {
    		invalidate();
    	    dirty = false;
    	}
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
                
        // Created at the first draw's canvas size; a window focus change drops it so the next draw
        // recreates it.
        if( buffer == null ) {
            buffer = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888 ); 
            bufferCanvas = new Canvas( buffer );
        }
        
        renderer.draw(bufferCanvas);
        canvas.drawBitmap(buffer, 0, 0, null);                      
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if( buffer != null ) {
            buffer.recycle();
            buffer = null;
        }
    } 
}
