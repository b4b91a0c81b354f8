/*
 * Maps Visualizer capture bytes to band levels for spectrum views. computeBandIndices splits the
 * bins into bands, and computeBandWeights and computeBandFrequencies derive per-band values from
 * that same split. computeBands uses the indices and weights to turn one capture into levels.
 * Callers compute indices and weights once for a band count and capture size and pass them with
 * every capture; out must hold at least as many entries as weights.
 */
package jp.co.melvovo.android.localplayer.util;

import jp.co.melvovo.android.localplayer.api.IFftData;
import jp.co.melvovo.android.localplayer.api.IWaveformData;

/**
 * Groups a Visualizer FFT capture into logarithmic frequency bands for the spectrum views.
 * Sampling rates are in milliHertz, as the Visualizer reports them. A capture of n bytes holds
 * the real parts of bin 0 and bin n/2 in bytes 0 and 1, then (real, imaginary) of bins 1..n/2-1.
 */
public class FFTUtils {
    /** Dynamic range (dB) that a band level of 0..1 spans. */
    private static final float DB_RANGE = 48f;

    public static class FftData implements IFftData {
        public final byte[] fft;
        public final int sampleRate;

        public FftData(byte[] fft, int sampleRate) {
            this.fft = fft;
            this.sampleRate = sampleRate;
        }
    }

    public static class WaveformData implements IWaveformData {
        public final byte[] waveform;
        public final int sampleRate;

        public WaveformData(byte[] waveform, int sampleRate) {
            this.waveform = waveform;
            this.sampleRate = sampleRate;
        }
    }

    /** Peak and RMS level in millibels (-9600..0). */
    public static class MeasurementPeakRms {
        public final int peak;
        public final int rms;

        public MeasurementPeakRms(int peak, int rms) {
            this.peak = peak;
            this.rms = rms;
        }
    }

    /**
     * The first bin of each band plus the end of the last: bands+1 ascending indices from bin 1
     * to bin n/2, spaced evenly on a log scale, each band at least one bin wide.
     */
    public static int[] computeBandIndices(int bands, int sampleRate, int sampleCount) {
        int maxBin = sampleCount / 2;
        int[] indices = new int[bands + 1];
        for (int i = 0; i < bands; i++) {
            int bin = (int) Math.round(Math.pow(maxBin, (double) i / bands));
            // The lower bound puts each start past the previous one, and the upper bound leaves
            // one bin for each band still to come; bands=4 with 1024 samples gives 1, 5, 23, 108.
            indices[i] = Math.min(maxBin + 1 - (bands - i), Math.max(bin, i == 0 ? 1 : indices[i - 1] + 1));
        }
        // The end is n/2+1, so the last band includes bin n/2, whose real part sits in byte 1; in
        // the example above the end is 513.
        indices[bands] = maxBin + 1;
        return indices;
    }

    /** Each band's weight: one over its number of bins, so a band level is the bins' mean. */
    public static float[] computeBandWeights(int bands, int sampleRate, int sampleCount) {
        int[] indices = computeBandIndices(bands, sampleRate, sampleCount);
        float[] weights = new float[bands];
        for (int i = 0; i < bands; i++) {
            // In the example above, the first band covers bins 1..4 and gets weight 0.25.
            weights[i] = 1f / (indices[i + 1] - indices[i]);
        }
        return weights;
    }

    /** The centre frequency (Hz) of each band. */
    public static float[] computeBandFrequencies(int bands, int sampleRate, int sampleCount) {
        int[] indices = computeBandIndices(bands, sampleRate, sampleCount);
        // The rate is in milliHertz, so 44100000 with 1024 samples gives 44100/1024 ≈ 43.07 Hz per
        // bin.
        float binHz = sampleRate / 1000f / sampleCount;
        float[] freqs = new float[bands];
        for (int i = 0; i < bands; i++) {
            // Uses the geometric mean of the band's first and last bin: bins 5..22 give sqrt(5*22)
            // ≈ 10.49 bins, about 452 Hz at 43.07 Hz per bin.
            freqs[i] = (float) Math.sqrt((double) indices[i] * (indices[i + 1] - 1)) * binHz;
        }
        return freqs;
    }

    /** Writes each band's level, 0 (silence) to 1 (full scale), into out. */
    public static void computeBands(FftData data, float[] out, int[] indices, float[] weights) {
        byte[] fft = data.fft;
        int maxBin = fft.length / 2;
        for (int i = 0; i < weights.length; i++) {
            float sum = 0f;
            for (int k = indices[i]; k < indices[i + 1]; k++) {
                float re = k == maxBin ? fft[1] : fft[2 * k];
                // Bin n/2 has only a real part in the capture, so its imaginary part is taken as
                // 0.
                float im = k == maxBin ? 0f : fft[2 * k + 1];
                // Bytes are signed -128..127, so dividing by 128 scales each magnitude to at most
                // about 1.41.
                sum += (float) Math.sqrt(re * re + im * im) / 128f;
            }
            float mean = sum * weights[i];
            // A mean of 0 maps straight to the bottom of the range; a mean of 0.1 is -20 dB,
            // giving 1 - 20/48 ≈ 0.58.
            float db = mean > 0 ? 20f * (float) Math.log10(mean) : -DB_RANGE;
            // Levels below -48 dB clamp to 0, and a mean above 1 (possible since a magnitude can
            // exceed 1) clamps to 1.
            out[i] = Math.max(0f, Math.min(1f, 1f + db / DB_RANGE));
        }
    }
}
