package jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.api.IFftData;
import jp.co.melvovo.android.localplayer.api.IWaveformData;
import jp.co.melvovo.android.localplayer.api.VisualizerPlugin;
import jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.view.AlbumArtViewSwitcher;
import jp.co.melvovo.android.localplayer.plugin.visualizer.appdefault.view.CircleRenderer;
import jp.co.melvovo.android.localplayer.util.FFTUtils.WaveformData;

/**
 * Visualizer plugin that inflates a layout holding a CircleRenderer and an AlbumArtViewSwitcher
 * and passes host calls on to them. Waveform data goes to the renderer, start and stop go to both
 * animations, the name is used as the album-art URI and the enabled flag as lyrics mode.
 * createView must run first, because the fields are set only there; most callbacks skip their work
 * while the fields are null, but setEnabled and getAlbumArtIndex do not check.
 */
public class DefaultVisualizerPlugin implements VisualizerPlugin, View.OnAttachStateChangeListener {
    private static final String TAG = DefaultVisualizerPlugin.class.getSimpleName();
    private CircleRenderer renderer;
    private AlbumArtViewSwitcher albumArtSwitcher;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.plugin_visualizer_appdefault, parent, false);
        // The plugin listens to its own view so that the album art is cleared when the view leaves
        // the window.
        view.addOnAttachStateChangeListener(this);
        
        renderer = (CircleRenderer) view.findViewById(R.id.main_surface);
        renderer.setPlugin(this);
        albumArtSwitcher = (AlbumArtViewSwitcher)view.findViewById(R.id.art_switcher);
        return view;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        Log.d(TAG, "VisualizerPlugin viewDetached");
        albumArtSwitcher.clearAlbumArt();
    }

    @Override
    public void onWaveformData(IWaveformData data) {
        if(renderer != null) {
            // The cast requires the host to pass FFTUtils.WaveformData instances; any other
            // IWaveformData implementation throws ClassCastException.
            renderer.setWaveformData((WaveformData)data);
        }
    }

    @Override
    public void onFftData(IFftData data) {
    }

    @Override
    public void start() {
        Log.d(TAG, "VisualizerPlugin start");
        if(renderer != null && albumArtSwitcher != null) {
            renderer.startAnimation();
            albumArtSwitcher.resumeAnimation();
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "VisualizerPlugin pause");
        if(renderer != null && albumArtSwitcher != null) {
            renderer.stopAnimation();
            albumArtSwitcher.pauseAnimation();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled means lyrics mode, and the renderer is then set to GONE so it takes no layout
        // space; disabled shows it again.
        renderer.setLyricsMode(enabled);
        if(enabled) {
            renderer.setVisibility(View.GONE);
        }else {
            renderer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setName(String name) {
        if(albumArtSwitcher != null) {
            Log.d(TAG, "VisualizerPlugin setArtUri");
            // The name string is passed on unchanged as the album-art URI.
            albumArtSwitcher.setAlbumArtUri(name);
        }
    }

    /**
     * Returns the switcher's pixel colour at the given view coordinates.
     */
    public int getAlbumArtIndex(int x, int y) {
        return albumArtSwitcher.getPixelColor(x, y);
    }
}
