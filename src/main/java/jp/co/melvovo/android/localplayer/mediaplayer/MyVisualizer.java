/*
 * Extends the platform Visualizer with a listening flag, so capture into a MediaController can be
 * started and stopped repeatedly on one audio session, and stopCapture acts only when capture was
 * actually enabled.
 */
package jp.co.melvovo.android.localplayer.mediaplayer;

import android.media.audiofx.Visualizer;

import jp.co.melvovo.android.localplayer.util.AndroidLowLevelAPI;
import jp.co.melvovo.android.localplayer.util.LogUtil;

public class MyVisualizer extends Visualizer {
    private static final String TAG = MyVisualizer.class.getSimpleName();
    private boolean listening = false;

    public MyVisualizer(int audioSession) {
        super(audioSession);
    }

    public void startCapture(MediaController mediaController, VisualizerSetting setting) {
        LogUtil.debug(TAG, "Visualizer start isListeningVisualizer=" + listening +" mediaController="+mediaController);
        // Capture is disabled before the listener is replaced. It then runs at the maximum capture
        // rate, with waveform and FFT capture each chosen by the setting.
        setEnabled(false);
        setDataCaptureListener(mediaController,
                Visualizer.getMaxCaptureRate(),
                setting.getCaptureWaveform(),
                setting.getCaptureFft());
        // setEnabled returns 0 on success. Only then is the optional low-level peak/RMS mode
        // applied and listening set, so after a failed enable stopCapture has nothing to undo.
        if(setEnabled(true)==0) {
            if(setting.getUseLowLevelApi()) {
                AndroidLowLevelAPI.setPeakRmsMode(this);
            }
            listening = true;
        }
    }

    public void stopCapture() {
        LogUtil.debug(TAG, "Visualizer stop isListeningVisualizer=" + listening);
        if(listening) {
            setEnabled(false);
            setDataCaptureListener(null, 0, false, false);
            listening = false;
        }
    }

    public boolean isListening() {
        return listening;
    }

}
