/*
 * Checks FFTUtils against one Visualizer-style FFT frame that holds a single bin: of 16 bands,
 * exactly one must light, to at most 1, near the tone's frequency.
 */
package jp.co.melvovo.android.localplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FFTUtilsTest {

    /** A pure tone lights only the band whose frequency it is, as the spectrum views draw it. */
    @Test
    public void toneLightsOnlyItsBand() {
        int sampleRate = 44100 * 1000; // milliHertz, as the Visualizer reports it
        byte[] fft = new byte[1024];
        // In the Visualizer layout, bytes 2k and 2k+1 are the real and imaginary parts of bin k.
        // Bin 100 of 1024 at 44100 Hz lies at 4306.64 Hz.
        fft[2 * 100] = 127; // bin 100 = 100 * 44100 / 1024 Hz
        float toneHz = 100 * 44100f / 1024;

        // The indices and weights depend only on the band count, sample rate and frame size, so
        // they are computed once and then passed to computeBands for each frame.
        int[] indices = FFTUtils.computeBandIndices(16, sampleRate, fft.length);
        float[] weights = FFTUtils.computeBandWeights(16, sampleRate, fft.length);
        float[] levels = new float[16];
        FFTUtils.computeBands(new FFTUtils.FftData(fft, sampleRate), levels, indices, weights);
        float[] freqs = FFTUtils.computeBandFrequencies(16, sampleRate, fft.length);

        int lit = -1;
        for (int i = 0; i < 16; i++) {
            if (levels[i] > 0) {
                assertEquals("only one band is lit", -1, lit);
                lit = i;
            }
        }
        assertTrue(lit >= 0 && levels[lit] <= 1f);
        // The lit band's frequency must lie within a factor of 1.5 of the tone, that is between
        // about 2871 Hz and 6460 Hz.
        assertTrue(freqs[lit] + " Hz for a tone of " + toneHz, freqs[lit] > toneHz / 1.5f && freqs[lit] < toneHz * 1.5f);
        // Band frequencies must rise and stay at or below the 22050 Hz Nyquist limit of 44100 Hz.
        assertTrue(freqs[0] < freqs[15] && freqs[15] <= 22050f);
    }
}
