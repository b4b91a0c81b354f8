/*
 * Buttonless dialog preference holding a SeekBar that sets the music stream volume as a live
 * preview. Releasing the bar persists the value and applies it with a feedback sound. Closing the
 * dialog puts the stream back to the level read when it opened.
 */
package jp.co.melvovo.android.localplayer.ui.pref;

import android.content.Context;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class VolumeDialogPreference extends DialogPreference {
    private SeekBar seekBar = null;
    AudioManager am;
    private int currentVol;

    public VolumeDialogPreference(
            Context context, AttributeSet attrs) {
        super(context, attrs);
        hideButtons();
    }

    public VolumeDialogPreference(
            Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hideButtons();
    }

    /**
     * Null button texts remove OK and Cancel, so changes take effect on each release instead of on
     * confirmation.
     */
    private void hideButtons() {
        setPositiveButtonText(null);
        setNegativeButtonText(null);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
        currentVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
     
        // Max is set before progress so the stored value is clamped to the stream's range; for
        // example, a max of 15 and a stored 20 shows 15.
        seekBar.setMax(maxVolume);
        
        // Starts from the persisted value, or 2 if none was saved, not from the current stream
        // volume.
        int volume = getPersistedInt(2);
        seekBar.setProgress(volume);
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int vol = seekBar.getProgress();
                persistInt(vol);
                
                am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_PLAY_SOUND); 
            }
        });
        return seekBar;
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        //元の音量に戻す
        am.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, 0); 
        super.onDialogClosed(positiveResult);
    }
}
