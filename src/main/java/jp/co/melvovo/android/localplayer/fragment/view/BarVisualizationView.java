/*
 * Draws a bar spectrum made of square cells. update() folds each FFT frame into per-bar heights
 * that jump up at once and decay gradually, then only marks the view dirty. invalidateIfDirty()
 * turns that mark into one redraw while the view is visible. onSizeChanged() creates two full-size
 * ARGB buffers kept in a two-entry cache. onDraw() fills the lit cells in the bar colour in one
 * buffer and everything else in the overlay colour in the other, then draws both onto the view
 * canvas. Until update() first runs, all heights are zero and only the overlay is painted.
 */
package jp.co.melvovo.android.localplayer.fragment.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.util.FFTUtils;

public class BarVisualizationView extends View {
    private static final String TAG = BarVisualizationView.class.getSimpleName();
    // Memory for analysing incoming audio
    private float[] spectrum;

    /**
     * Tables from FFTUtils that map FFT bins onto barCount + 4 bands; update() rebuilds them only
     * when the sample rate or FFT length changes.
     */
    private int[] bandIndices;
    private float[] bandWeights;
    /**
     * Rate and FFT length the band tables were built for. Both start at zero, so the first
     * update() with real data builds the tables.
     */
    private int sampleRate;
    private int sampleCount;

    /**
     * Smoothed height per bar; onDraw multiplies it by barCount to get the number of lit cells,
     * e.g. 0.5 with 8 bars lights 4 cells.
     */
    private float[] barHeights;

    // bar color
    private int barColor;
    /**
     * Tint painted over every unlit cell and gap; the default is black at alpha 119.
     */
    private int overlayColor;
    // number of bars displayed
    private int barCount;
    // gap
    private float barSpacing;

    // Visual guts
    private Paint barPaint;

    /**
     * Per-frame scratch values recomputed in onDraw for each bar and cell.
     */
    private float barWidth;
    private float barX;
    private float barY;
    private int litCells;

    // Canvas and graphics objects
    private Canvas barsCanvas;
    private Canvas overlayCanvas;
    private Paint overlayPaint;

    /**
     * Union of the lit cell rectangles, rebuilt each frame; after the bars are drawn it is
     * inverted to the unlit area for the overlay.
     */
    private Region region;

    /**
     * Holds the two buffers under "barsBitmap" and "overlayBitmap"; a capacity of 2 fits exactly
     * those entries.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private boolean initialized = false;
    private Object lock = new Object();

    /**
     * Attributes are read before init() because init() sizes its arrays from barCount; spacing
     * defaults to 1dp converted to pixels.
     */
    public BarVisualizationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Pull out view XML attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BarVisualizationView, 0, 0);
        try {
            barColor = a.getColor(R.styleable.BarVisualizationView_barColor,
                    context.getResources().getColor(R.color.equalizer_bar_color));
            overlayColor = a.getColor(R.styleable.BarVisualizationView_overlayColor,
                    Color.argb(119, 0x0, 0x0, 0x0)); // default translucent black
            barCount = a.getInteger(R.styleable.BarVisualizationView_barCount, 8);
            int dim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                    getResources().getDisplayMetrics());
            barSpacing = a.getDimensionPixelSize(R.styleable.BarVisualizationView_barSpacing, dim);
        } finally {
            // Recycled in finally so the TypedArray goes back to the pool even when an attribute
            // read throws.
            a.recycle();
        }

        init();
    }

    /**
     * spectrum has four extra slots because update() computes barCount + 4 bands and only the
     * first barCount are shown.
     */
    private void init() {
        // Prepare Paint objects
        barPaint = new Paint();
        // SCREEN lightens the pixels under the bar buffer instead of covering them.
        barPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        overlayPaint = new Paint();

        // Prepare the bars
        barHeights = new float[barCount];
        spectrum = new float[barCount + 4];

        for (int i = 0; i < barHeights.length; i++) {
            barHeights[i] = 0f;
            spectrum[i] = 0f;
        }

        region = new Region();
        bitmapCache = new LruCache<>(2);
    }

    /**
     * New buffers replace the old ones, which putBitmap recycles; the canvases are reassigned
     * right away so nothing draws into a recycled bitmap.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Create Bitmap buffers
        Bitmap bmpbar = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        putBitmap("barsBitmap", bmpbar);
        barsCanvas = new Canvas(bmpbar);
        Bitmap bmpoverlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        putBitmap("overlayBitmap", bmpoverlay);
        overlayCanvas = new Canvas(bmpoverlay);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Pull in bitmap buffers
        Bitmap bmpbar = getBitmap("barsBitmap");
        Bitmap bmpoverlay = getBitmap("overlayBitmap");
        // ---------- Guard against missing bitmaps ----------------
        if (bmpbar == null || bmpoverlay == null) {
            Log.w("TAG", "BarVisualizerView: Trying to draw on null Bitmap!");
            return;
        }

        // --------- equalizer bars ------------
        region.setEmpty();

        // Build the region of lit cells
        barWidth = (getWidth() + barSpacing) / barHeights.length - barSpacing;

        for (int i = 0; i < barHeights.length; i++) {
            barX = i * (barWidth + barSpacing);
            litCells = Math.round(barHeights[i] * barHeights.length);

            for (int j = 0; j < litCells; j++) {
                // Cells are square, their height equals barWidth, and they stack upward from the
                // bottom edge with the same spacing as between bars.
                barY = getHeight() - j * (barWidth + barSpacing) - barWidth;
                region.op((int) barX, (int) (barY),
                        (int) (barX + barWidth), (int) (barY + barWidth),
                        Region.Op.UNION);
            }
        }

        // Draw the bars
        barsCanvas.clipRect(0f, 0f, getWidth(), getHeight(), Region.Op.REPLACE);
        barsCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // With the clip set to the region, the colour fill paints only the lit cells.
        barsCanvas.clipRegion(region, Region.Op.REPLACE);
        barsCanvas.drawColor(barColor);
        canvas.drawBitmap(bmpbar, 0f, 0f, barPaint);

        // REVERSE_DIFFERENCE leaves the view rectangle minus the lit cells, which is the area the
        // overlay tints.
        region.op(0, 0, getWidth(), getHeight(), Region.Op.REVERSE_DIFFERENCE);
        // Draw the overlay
        overlayCanvas.clipRect(0f, 0f, getWidth(), getHeight(), Region.Op.REPLACE);

        overlayCanvas.drawColor(0x000000, PorterDuff.Mode.CLEAR);

        overlayCanvas.clipRegion(region, Region.Op.REPLACE);

        overlayCanvas.drawColor(overlayColor);
        canvas.drawBitmap(bmpoverlay, 0f, 0f, overlayPaint);
    }

    /**
     * Each band is scaled by 1.25. A higher value replaces the height at once, while a lower one
     * moves it only 20% of the way: height 1.0 and new value 0.5 give 0.8 + 0.1 = 0.9.
     */
    public void update(FFTUtils.FftData fftData, FFTUtils.MeasurementPeakRms rmsData) {
        if (sampleRate != fftData.sampleRate
                || sampleCount != fftData.fft.length) {
            sampleRate = fftData.sampleRate;
            sampleCount = fftData.fft.length;
            bandIndices = FFTUtils.computeBandIndices(barCount+4, sampleRate, sampleCount);
            bandWeights = FFTUtils.computeBandWeights(barCount+4, sampleRate, sampleCount);
        }

        FFTUtils.computeBands(fftData, spectrum, bandIndices, bandWeights);

        for (int i = 0; i < barCount; i++) {
            float d = spectrum[i] * 1.25f;
            barHeights[i] = d > barHeights[i] ? d : barHeights[i] * 0.8f + (1 - 0.8f) * d;
        }

        // No invalidate here; the caller must follow with invalidateIfDirty() to get a redraw.
        dirty = true;
    }

    private boolean dirty = true;

    /**
     * Clearing the flag first means repeated calls between updates cause one redraw. While the
     * view is hidden the flag stays set, so the first call after it becomes visible redraws.
     */
    public void invalidateIfDirty() {
        if (dirty && getVisibility() == View.VISIBLE) {
            dirty = false;
            invalidate();
        }
    }

    public Bitmap getBitmap(String key) {
        return bitmapCache.get(key);
    }

    /**
     * The replaced bitmap is recycled at once to free its pixel memory.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        Bitmap prev = bitmapCache.put(key, bitmap);
        if (prev != null && !prev.isRecycled()) {
            prev.recycle();
        }
    }
}
