/*
 * Contract for a visualizer that builds its own view from an inflater and parent, can be started,
 * stopped, enabled and named, and receives FFT and waveform data through two callbacks.
 */
package jp.co.melvovo.android.localplayer.api;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface VisualizerPlugin {

  public void stop();

  public void start();

  public void setEnabled(boolean enabled);

  public void setName(String name);

  public void onFftData(IFftData fftData);

  public void onWaveformData(IWaveformData waveformData);

  public View createView(LayoutInflater inflater, ViewGroup parent);
}
