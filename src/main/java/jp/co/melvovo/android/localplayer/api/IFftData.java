/*
 * Empty marker type for FFT data handed to VisualizerPlugin.onFftData.
 */
package jp.co.melvovo.android.localplayer.api;

public interface IFftData {
}
