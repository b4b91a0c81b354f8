package jp.co.melvovo.android.localplayer.activity.equalizer;

import android.media.audiofx.Visualizer;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.activity.MainActivity;
import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.core.activity.BaseActivity;
import jp.co.melvovo.android.localplayer.fragment.view.EqualizerMeterVisualizerView;
import jp.co.melvovo.android.localplayer.mediaplayer.AudioEffect;
import jp.co.melvovo.android.localplayer.service.ServiceHandleEvent;
import jp.co.melvovo.android.localplayer.service.ServiceHolder;
import jp.co.melvovo.android.localplayer.util.FFTUtils;
import jp.co.melvovo.android.localplayer.util.LogUtil;

/**
 * The equalizer screen: the spectrum meter of the playing track, the equalizer with its presets
 * and bands, bass boost and virtualizer. Changes go to the playing session through the service
 * and are kept as the preset the player loads at start.
 */
public class EqualizerActivity extends BaseActivity implements MainActivity.VisualizerViewListener {
    static final String TAG = EqualizerActivity.class.getSimpleName();

    private ServiceHolder serviceHolder;
    private EqualizerMeterVisualizerView meterView;
    private Spinner presetSpinner;
    private LinearLayout bandsLayout;
    private SeekBar bassBar;
    private SeekBar virtualizerBar;
    private final List<SeekBar> bandBars = new ArrayList<SeekBar>();
    private int minLevel;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_equalizer;
    }

    @Override
    public void initView() {
        setSupportActionBar(toolbar);
        setTitle(R.string.sidemenu_menu_equalizer);
        meterView = (EqualizerMeterVisualizerView) findViewById(R.id.eq_meter);
        presetSpinner = (Spinner) findViewById(R.id.eq_preset);
        bandsLayout = (LinearLayout) findViewById(R.id.eq_bands);
        bassBar = (SeekBar) findViewById(R.id.eq_bass);
        virtualizerBar = (SeekBar) findViewById(R.id.eq_virtualizer);

        bindEnabled(R.id.eq_enabled, 1);
        bindEnabled(R.id.eq_bass_enabled, 2);
        bindEnabled(R.id.eq_virtualizer_enabled, 3);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first entry is the custom band setting (-1)
                try {
                    if (serviceHolder.getAudioEffect().usePreset(position - 1)) {
                        showBandLevels();
                    }
                } catch (RemoteException e) {
                    LogUtil.errorWithException(TAG, "usePreset", e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        SeekBar.OnSeekBarChangeListener strengthListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    try {
                        if (seekBar == bassBar) {
                            serviceHolder.getAudioEffect().setBassBoostStrength(progress);
                        } else {
                            serviceHolder.getAudioEffect().setVirtualizerStrength(progress);
                        }
                    } catch (RemoteException e) {
                        LogUtil.errorWithException(TAG, "setStrength", e);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        bassBar.setOnSeekBarChangeListener(strengthListener);
        virtualizerBar.setOnSeekBarChangeListener(strengthListener);

        EventBus.getDefault().register(this);
        serviceHolder = new ServiceHolder(this);
        serviceHolder.bind();
    }

    private void bindEnabled(int id, final int type) {
        ((CheckBox) findViewById(id)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    serviceHolder.setEffectEnabled(type, isChecked);
                } catch (RemoteException e) {
                    LogUtil.errorWithException(TAG, "setEffectEnabled", e);
                }
            }
        });
    }

    /**
     * The service is connected: the controls show the state of its effects.
     */
    public void onEventMainThread(ServiceHandleEvent event) {
        try {
            AudioEffect effect = serviceHolder.getAudioEffect();
            ((CheckBox) findViewById(R.id.eq_enabled)).setChecked(effect.isEnabled(1));
            ((CheckBox) findViewById(R.id.eq_bass_enabled)).setChecked(effect.isEnabled(2));
            ((CheckBox) findViewById(R.id.eq_virtualizer_enabled)).setChecked(effect.isEnabled(3));
            bassBar.setProgress(effect.getBassBoostStrength());
            virtualizerBar.setProgress(effect.getVirtualizerStrength());

            List<String> presets = new ArrayList<String>();
            presets.add(getString(R.string.eq_custom));
            for (int i = 0; i < effect.getNumberOfPresets(); i++) {
                presets.add(effect.getPresetName(i));
            }
            presetSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, presets));
            presetSpinner.setSelection(effect.getCurrentPreset() + 1);

            bandsLayout.removeAllViews();
            bandBars.clear();
            int[] range = effect.getBandLevelRange();
            if (range != null) {
                minLevel = range[0];
                for (int band = 0; band < effect.getNumberOfBands(); band++) {
                    TextView label = new TextView(this);
                    // centre frequencies are in milliHertz
                    label.setText((effect.getCenterFreq(band) / 1000) + " Hz");
                    bandsLayout.addView(label);
                    SeekBar bar = new SeekBar(this);
                    bar.setMax(range[1] - range[0]);
                    bar.setOnSeekBarChangeListener(new BandListener(band));
                    bandsLayout.addView(bar);
                    bandBars.add(bar);
                }
                showBandLevels();
            }
        } catch (RemoteException e) {
            LogUtil.errorWithException(TAG, "effects", e);
        }
    }

    void showBandLevels() throws RemoteException {
        AudioEffect effect = serviceHolder.getAudioEffect();
        for (int band = 0; band < bandBars.size(); band++) {
            bandBars.get(band).setProgress(effect.getBandLevel(band) - minLevel);
        }
    }

    class BandListener implements SeekBar.OnSeekBarChangeListener {
        private final int band;

        BandListener(int band) {
            this.band = band;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                try {
                    // own band levels replace the preset, starting from the levels it gave
                    AudioEffect effect = serviceHolder.getAudioEffect();
                    if (effect.usePreset(-1)) {
                        for (int other = 0; other < bandBars.size(); other++) {
                            effect.setBandLevel(other, effect.getBandLevel(other));
                        }
                    }
                    effect.setBandLevel(band, minLevel + progress);
                    presetSpinner.setSelection(0);
                } catch (RemoteException e) {
                    LogUtil.errorWithException(TAG, "setBandLevel", e);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().registerListener(this);
    }

    @Override
    public void onPause() {
        MyApplication.getInstance().unregisterListener(this);
        try {
            // kept as preset 0, which the player loads at start
            serviceHolder.applyEffect(0);
        } catch (RemoteException e) {
            LogUtil.errorWithException(TAG, "applyEffect", e);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        serviceHolder.unbind();
        super.onDestroy();
    }

    @Override
    public void onWaveformCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
    }

    @Override
    public void onFftCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        meterView.setData(new FFTUtils.FftData(fft, samplingRate), null);
    }

    @Override
    public void onVisualizerReset() {
        meterView.invalidateIfDirty();
    }
}
