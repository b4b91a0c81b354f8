package jp.co.melvovo.android.localplayer.api;

/**
 * WaveForm
 */
public interface IWaveformData {
}
