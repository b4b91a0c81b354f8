/*
 * Custom view that draws the latest waveform capture as a closed ring around its centre.
 * setWaveformData stores each capture and asks for a redraw only while animating and not in lyrics
 * mode. onDraw connects one point per sample with short lines and colours each line by the
 * plugin's getAlbumArtIndex at its end point. startAnimation and stopAnimation only switch those
 * redraw requests on or off; they draw nothing themselves.
 */
package jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.DefaultVisualizerPlugin;
import jp.co.melvovo.android.localplayer.util.FFTUtils.WaveformData;

/**
 * Draws the latest waveform as a ring around the centre of the view, each segment in the colour of
 * the album art beneath it.
 */
public class CircleRenderer extends View {
    private DefaultVisualizerPlugin plugin;
    private WaveformData waveformData;
    private boolean animating;
    private boolean lyricsMode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleRenderer(Context context) {
        this(context, null);
    }

    public CircleRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp, converted to pixels by the display density.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setPlugin(DefaultVisualizerPlugin plugin) {
        this.plugin = plugin;
    }

    public void setWaveformData(WaveformData data) {
        waveformData = data;
        if (animating && !lyricsMode) {
            // postInvalidate lets a capture that arrives off the UI thread schedule onDraw.
            postInvalidate();
        }
    }

    public void startAnimation() {
        animating = true;
        postInvalidate();
    }

    public void stopAnimation() {
        animating = false;
    }

    public void setLyricsMode(boolean lyricsMode) {
        this.lyricsMode = lyricsMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The field is read once into a local, so a capture swapped in during the draw cannot mix
        // two arrays.
        WaveformData data = waveformData;
        if (data == null || lyricsMode || data.waveform.length < 2) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The base radius is 60% of the smaller half-side; on a 1080x1920 view it is 0.6*540 = 324
        // px.
        float radius = Math.min(cx, cy) * 0.6f;
        int n = data.waveform.length;
        float lastX = 0, lastY = 0;
        // i runs up to n inclusive, so the last line joins the final sample back to the first and
        // closes the ring.
        for (int i = 0; i <= n; i++) {
            // 8-bit unsigned samples: 128 is silence, the ring swells and shrinks around it.
            int sample = (data.waveform[i % n] & 0xff) - 128;
            double angle = 2 * Math.PI * i / n;
            // Samples range over -128..127, so r runs from radius/2 to just under 1.5*radius;
            // sample 64 gives 1.25*radius.
            float r = radius + sample * radius / 256f;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i > 0) {
                // Without a plugin every line is opaque white.
                paint.setColor(plugin != null ? plugin.getAlbumArtIndex((int) x, (int) y) : 0xffffffff);
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
        }
    }
}
