/*
 * Renders a 16-band segmented spectrum meter plus Peak and RMS level columns onto a caller's
 * canvas. Callers store the latest data with setFftData() and setRmsData(); draw() reads each
 * field once into a local. The static parts (background, frequency and dB labels, the unlit grid)
 * are drawn once into a cached bitmap that is remade when the canvas size changes. drawFrame()
 * also sets columnWidth and levelCount, which the lit segments depend on, so peak and RMS light
 * nothing until a frame has been built from FFT data. Each draw copies the cache and then lights
 * spectrum segments from the max over the last three frames, plus the peak and RMS segments.
 */
package jp.co.melvovo.android.localplayer.fragment.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.util.FFTUtils;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

public class EqualizerMeterRenderer {
    private static final String TAG = EqualizerMeterRenderer.class.getSimpleName();
    
    private int[] bandIndices;
    private float[] bandWeights;
    private int sampleRate;
    private int sampleCount;

    private Paint backgroundPaint;
    private Paint borderPaint;
    private Paint gridPaint;
    private Paint meterPaint;
    private Paint textPaint;

    /**
     * Defaults only; loadDimensions overwrites all nine from dimension resources in the
     * constructor.
     */
    int leftPadding = 30;
    int rightPadding = 20;
    int topPadding = 10;
    int bottomPadding = 20;
    int labelWidth = 25;
    int labelHeight = 25;
    int segmentHeight = 10;
    int segmentGap = 10;
    int barGap = 10;

    /**
     * Width of one of the 18 columns and segments per column; only drawFrame sets them.
     */
    private int columnWidth;
    private int levelCount;

    private FFTUtils.FftData fftData;
    private FFTUtils.MeasurementPeakRms measurementData;

    /**
     * Ring of historySize band frames of 16 values each; historyIndex points at the newest row.
     */
    private int historyIndex = 0;
    private int historySize = 3;
    private float[][] history;

    /**
     * Static frame image, and the canvas size it was built for.
     */
    private Bitmap cachedBitmap;
    private int canvasWidth;
    private int canvasHeight;

    /**
     * Drawn bottom to top, so the unit label sits lowest and "0" at the top.
     */
    private static final String[] DB_LABELS = {"dB","-86","-77","-67","-58","-48","-38","-29","-19","-10","0"};

    public EqualizerMeterRenderer(Context mContext) {
        loadDimensions(mContext);
    }

    /**
     * The grid and meter stroke width is segmentHeight minus half of barGap, which leaves a gap
     * between stacked segments. meterPaint's colour is reset for every lit segment.
     */
    private void loadDimensions(Context mContext) {
        int txtsize = mContext.getResources().getDimensionPixelSize(R.dimen.eq_text_size);
        leftPadding = mContext.getResources().getDimensionPixelSize(R.dimen.eq_left_padding);
        rightPadding = mContext.getResources().getDimensionPixelSize(R.dimen.eq_right_padding);
        topPadding = mContext.getResources().getDimensionPixelSize(R.dimen.eq_top_padding);
        bottomPadding = mContext.getResources().getDimensionPixelSize(R.dimen.eq_bottom_padding);
        labelWidth = mContext.getResources().getDimensionPixelSize(R.dimen.eq_label_width);
        labelHeight = mContext.getResources().getDimensionPixelSize(R.dimen.eq_label_height);
        segmentHeight = mContext.getResources().getDimensionPixelSize(R.dimen.eq_segment_height);
        segmentGap = mContext.getResources().getDimensionPixelSize(R.dimen.eq_segment_gap);
        barGap = mContext.getResources().getDimensionPixelSize(R.dimen.eq_bar_gap);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(false);
        // Fully transparent, so the background fill adds nothing visible to the new bitmap.
        backgroundPaint.setColor(0x00000000);

        borderPaint = new Paint();
        borderPaint.setStrokeWidth(1f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(0xffffffff);

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(segmentHeight - barGap/2);
        gridPaint.setColor(Color.argb(0xff, 0x66, 0x33, 0x00));

        meterPaint = new Paint();
        meterPaint.setStrokeWidth(segmentHeight - barGap/2);
        meterPaint.setColor(Color.argb(0xff, 0x66, 0x33, 0x00));

        textPaint = new Paint();
        textPaint.setTextSize(txtsize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xffffffff);
    }

    /**
     * Render measured data to a {@link Canvas} object.
     *
     * @param canvas, the canvas to render to
     */
    public void draw(Canvas canvas) {
        // Taken once so the setters can swap the fields without this frame mixing two data sets.
        FFTUtils.FftData _fftData = fftData;
        FFTUtils.MeasurementPeakRms _measurementData = measurementData;

        if (_fftData != null) {
            // Update the buffered history of FFT data
            if (history == null) {
                // Allocated on the first FFT frame: 3 rows by 16 bands.
                history = new float[historySize][16];
            }

            // A size change drops the cache so it is rebuilt at the new size.
            if (canvasWidth != canvas.getWidth() || canvasHeight != canvas.getHeight()) {
                canvasWidth = canvas.getWidth();
                canvasHeight = canvas.getHeight();
                if (cachedBitmap != null) {
                    cachedBitmap.recycle();
                    cachedBitmap = null;
                }
            }
            if (cachedBitmap == null) {
                // drawFrame reads fft.length, so without bins it returns before anything, peak and
                // RMS included, is drawn.
                if (_fftData.fft == null) return;
                cachedBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tmp = new Canvas(cachedBitmap);
                drawFrame(tmp, tmp.getWidth(), tmp.getHeight(), _fftData);
            }
            // Cleared first so transparent parts of the cached frame do not leave earlier pixels
            // visible.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(cachedBitmap, 0, 0, null);

            if (_fftData.fft == null) return;

            drawSpectrum(canvas, _fftData);
        }

        if (_measurementData != null) {
            final int canvasHeight = canvas.getHeight();
            final int canvasWidth = canvas.getWidth();

            // Maps -9600..0 linearly onto 0..levelCount segments: with 20 levels, -4800 gives 10
            // and 0 gives 20.
            final int peakHeight = Math.round((_measurementData.peak+9600f) / 9600f * levelCount);
            final int rmsHeight = Math.round((_measurementData.rms+9600f) / 9600f * levelCount);

            // The two rightmost columns: channel 0 shows peak, channel 1 shows RMS.
            int col = canvasWidth - rightPadding - columnWidth*2;
            int xOffset = col + segmentGap/2;

            for (int channel=0; channel < 2; channel++) {
                int y = canvasHeight - (bottomPadding + labelHeight);
                int maxH = (channel == 0 ? peakHeight : rmsHeight);
                float ph = levelCount;
                for (int h = 0; h < maxH; h++) {
                    // Colour runs from green at the bottom toward red as h nears levelCount.
                    meterPaint.setColor(MiscUtils.interpolateColor(h / ph, 0xff00ff00, 0xffff0000));
                    canvas.drawLine(xOffset, y, xOffset + columnWidth - segmentGap/2, y, meterPaint);
                    y -= segmentHeight;
                }
                xOffset += columnWidth;
            }
        }
    }

    /**
     * Set spectrum and waveform measurements to be rendered.
     *
     * @param curFftData, the spectrum data
     */
    public void setFftData(FFTUtils.FftData curFftData) {
        this.fftData = curFftData;
    }

    public void setRmsData(FFTUtils.MeasurementPeakRms measurement) {
        this.measurementData = measurement;
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private void drawSpectrum(Canvas canvas, FFTUtils.FftData fftData) {
        final int canvasHeight = canvas.getHeight();
        final int canvasWidth = canvas.getWidth();

        // Advances before writing so the newest frame overwrites the oldest; the row is zeroed
        // before computeBands fills it.
        historyIndex = (historyIndex + 1) % historySize;
        for (int i = 0; i < 16; i++) {
            history[historyIndex][i] = 0f;
        }

        // Band tables for 16 bands, rebuilt only when the rate or FFT length changes.
        if (sampleRate != fftData.sampleRate
                || sampleCount != fftData.fft.length) {
            sampleRate = fftData.sampleRate;
            sampleCount = fftData.fft.length;
            bandIndices = FFTUtils.computeBandIndices(16, sampleRate, sampleCount);
            bandWeights = FFTUtils.computeBandWeights(16, sampleRate, sampleCount);
        }

        FFTUtils.computeBands(fftData, history[historyIndex], bandIndices, bandWeights);

        final int ncells = levelCount;
        // A band value of 1.0 fills the whole column: levelCount 20 and segmentHeight 10 give cpp
        // 200, so a value of 0.35 gives power 70 and 7 segments.
        final int cpp = ncells * segmentHeight;
        float ph = cpp;

        int x = leftPadding + segmentGap/2;

        for (int i = 0; i < 16; i++) {
            // Taking the max over three frames holds a peak for up to three draws.
            float power = maxOverHistory(history, i) * cpp;
            if (power > 0) {
                int maxH = (int)(power / segmentHeight);
                int y = canvasHeight - (bottomPadding + labelHeight);
                for (int h = 0; h < maxH; h++) {
                    // The colour fraction comes from the segment's y coordinate measured against
                    // the column height.
                    float pr = 1 - (y / ph);
                    meterPaint.setColor(MiscUtils.interpolateColor(pr, 0xff00ff00, 0xffff0000));
                    canvas.drawLine(x, y, x + columnWidth - segmentGap/2, y, meterPaint);
                    y -= segmentHeight;
                }
            }
            x += columnWidth;
        }
    }

    /**
     * Starts at 0, so negative band values never show.
     */
    private float maxOverHistory(float[][] history, int index) {
        float max = 0f;
        for (float[] frame : history) {
            max = Math.max(max, frame[index]);
        }
        return max;
    }

    /**
     * The plot box is the canvas minus padding and labels, centred. It is split into 18 columns
     * (16 bands, peak, RMS), and levelCount is its height divided by segmentHeight: a height of
     * 200 with segments of 10 gives 20.
     */
    private void drawFrame(Canvas canvas, int canvasWidth, int canvasHeight, FFTUtils.FftData fftData) {
        final int WIDTH = canvasWidth - (leftPadding + labelWidth + rightPadding + (leftPadding+rightPadding)/2);
        final int HEIGHT = canvasHeight - (topPadding + labelHeight + bottomPadding);

        // boundary
        int OFFSET_X = (canvasWidth - WIDTH)/2;
        int OFFSET_Y = (canvasHeight - HEIGHT)/2;
        Rect boundary = new Rect(OFFSET_X, OFFSET_Y, canvasWidth-OFFSET_X, canvasHeight-OFFSET_Y);
        // spectrum = 16 + peak + rms
        columnWidth = boundary.width()/(16+2);
        levelCount = boundary.height()/segmentHeight;
        int sampleCount = fftData.fft.length;

        // background
        canvas.drawRect(0, 0, canvasWidth, canvasHeight, backgroundPaint);

        // labels
        {
            // frequency label
            {
                // Frequency labels are centred under each band column, near the bottom edge.
                int x = leftPadding + columnWidth / 2;
                int y = canvasHeight - (bottomPadding + labelHeight/3);
                float[] freq = FFTUtils.computeBandFrequencies(16, fftData.sampleRate, fftData.fft.length);
                for(int i=0; i < 16; i++) {
                    String lbl = formatFrequency(freq[i]);
                    canvas.drawText(lbl, x, y, textPaint);
                    x += columnWidth;
                }
            }

            {
                // measurement label
                {
                    int x = canvasWidth - rightPadding - columnWidth*2 + columnWidth/2;
                    int y = canvasHeight - (bottomPadding + labelHeight / 3);
                    canvas.drawText("Peak", x, y, textPaint);
                    canvas.drawText("RMS", x + columnWidth, y, textPaint);
                }
                // db label
                {
                    int x = leftPadding - 5;
                    int y = canvasHeight - (bottomPadding + labelHeight - segmentHeight);
                    canvas.drawText("0-", x, y, textPaint);
                    y -= HEIGHT/2;
                    canvas.drawText("5-", x, y, textPaint);
                    y -= HEIGHT/2;
                    canvas.drawText("10-", x, y, textPaint);
                }

                {
                    int col = canvasWidth - rightPadding - columnWidth * 2;
                    int x = col + segmentGap / 2 - segmentGap - 5 * 1/*padding*/;
                    int y = canvasHeight - (bottomPadding + labelHeight - segmentHeight - 5 * 1/*padding*/);
                    // There are 11 labels and 10 steps, so the labels span HEIGHT.
                    int step = HEIGHT / (DB_LABELS.length - 1); // spacing between the dB labels
                    for (String lbl : DB_LABELS) {
                        canvas.drawText(lbl, x, y, textPaint);
                        y -= step;
                    }
                }
            }
        }

        // Unlit grid segments sit where drawSpectrum and draw() place lit ones, so the lit
        // segments cover them.
        int x = leftPadding + segmentGap/2;
        for(int col=0; col < 16; col++) {
            int maxH = levelCount;
            int y = canvasHeight - (bottomPadding + labelHeight);
            for(int h = 0; h < maxH; h++) {
                canvas.drawLine(x, y, x + columnWidth - segmentGap/2, y, gridPaint);
                y -= segmentHeight;
            }
            x += columnWidth;
        }

        // measurements
        int col = canvasWidth - rightPadding - columnWidth*2;
        int xOffset = col + segmentGap/2;

        for (int channel=0; channel < 2; channel++) {
            int y = canvasHeight - (bottomPadding + labelHeight);
            int maxH = levelCount;

            for (int h = 0; h < maxH; h++) {
                canvas.drawLine(xOffset, y, xOffset + columnWidth - segmentGap/2, y, gridPaint);
                y -= segmentHeight;
            }
            xOffset += columnWidth;
        }
    }

    /**
     * Hz below 1000, otherwise rounded thousands with "k": 440.4 gives "440" and 1500 gives "2k".
     */
    private String formatFrequency(float freq) {
        if (freq < 1000) {
            return String.valueOf(Math.round(freq / 1f));
        } else {
            return String.valueOf(Math.round(freq / 1000f))+"k";
        }
    }
}
