package jp.co.melvovo.android.localplayer.mediaplayer;

/**
 * One equalizer band, keyed by band in AudioEffectSetting.bands.
 */
public class AudioEffectSetting$BandsSetting {
    public int band;
    public int level;
    public int centerFreq;
}
