/*
 * Holds three flags, all false by default, that MyVisualizer.startCapture reads: whether to
 * capture the waveform, whether to capture the FFT, and whether to apply the low-level peak/RMS
 * mode.
 */
package jp.co.melvovo.android.localplayer.mediaplayer;

public class VisualizerSetting {
    private boolean captureWaveform = false;
    private boolean captureFft = false;
    private boolean useLowLevelApi = false;

    public VisualizerSetting() {
    }

    /**
     * True when either kind of capture is requested.
     */
    public boolean isCapturing() {
        return (captureWaveform || captureFft);
    }

    public boolean getCaptureWaveform() {
        return captureWaveform;
    }

    public void setCaptureWaveform(boolean captureWaveform) {
        this.captureWaveform = captureWaveform;
    }

    public boolean getCaptureFft() {
        return captureFft;
    }

    public void setCaptureFft(boolean captureFft) {
        this.captureFft = captureFft;
    }

    public boolean getUseLowLevelApi() {
        return useLowLevelApi;
    }

    public void setUseLowLevelApi(boolean useLowLevelApi) {
        this.useLowLevelApi = useLowLevelApi;
    }
}
