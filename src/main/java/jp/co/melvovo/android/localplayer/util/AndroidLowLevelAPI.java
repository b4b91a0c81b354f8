/*
 * Wraps the Visualizer's peak and RMS measurement, which needs API level 19 (KITKAT); older
 * devices get no mode change and a null reading.
 */
package jp.co.melvovo.android.localplayer.util;

import android.media.audiofx.Visualizer;
import android.os.Build;

/**
 * Visualizer calls of newer API levels, done only where the device has them.
 */
public class AndroidLowLevelAPI {

    /**
     * The measurement mode must be PEAK_RMS before getPeakRms can report levels; below KITKAT this
     * does nothing.
     */
    public static void setPeakRmsMode(Visualizer visualizer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
        }
    }

    /** The current peak and RMS level; null where the device cannot measure them. */
    public static FFTUtils.MeasurementPeakRms getPeakRms(Visualizer visualizer, int samplingRate) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        Visualizer.MeasurementPeakRms measurement = new Visualizer.MeasurementPeakRms();
        if (visualizer.getMeasurementPeakRms(measurement) != Visualizer.SUCCESS) {
            return null;
        }
        // Copies the platform's mPeak and mRms values into the app's own type.
        return new FFTUtils.MeasurementPeakRms(measurement.mPeak, measurement.mRms);
    }
}
