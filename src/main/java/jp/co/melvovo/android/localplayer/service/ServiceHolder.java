/*
 * Binds a context to MediaPlayerService and forwards player queries and commands to its
 * MediaController. bind only starts the connection. When onServiceConnected runs, the holder keeps
 * the service and posts a CONNECT event on the default EventBus, and only from then on do the
 * calls work. Each call goes through controller(), which throws RemoteException while the stored
 * service is null: before connection, after unbind, or after the service's process goes away.
 */
package jp.co.melvovo.android.localplayer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import de.greenrobot.event.EventBus;
import jp.co.melvovo.android.localplayer.mediaplayer.AudioEffect;
import jp.co.melvovo.android.localplayer.mediaplayer.AudioEffectSetting;
import jp.co.melvovo.android.localplayer.mediaplayer.MediaController;
import jp.co.melvovo.android.localplayer.service.ServiceHandleEvent.ConnectState;

/**
 * An activity's handle on MediaPlayerService: bind() connects to it, and the calls reach its
 * MediaController. They throw RemoteException while the service is not connected.
 */
public class ServiceHolder implements ServiceConnection {
    private final Context context;
    private MediaPlayerService service;

    public ServiceHolder(Context context) {
        this.context = context;
    }

    public void bind() {
        // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while the
        // binding lasts.
        context.bindService(new Intent(context, MediaPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        // unbindService does not call onServiceDisconnected, so the reference is cleared here by
        // hand.
        context.unbindService(this);
        service = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast works because the service runs in this process and returns its own LocalBinder.
        service = ((MediaPlayerService.LocalBinder) binder).getService();
        // Subscribers to this event can start calling the holder's methods once it arrives.
        EventBus.getDefault().post(new ServiceHandleEvent(ConnectState.CONNECT));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    private MediaController controller() throws RemoteException {
        // A null service is reported as RemoteException, so callers handle "not connected" the
        // same way as a lost binder.
        if (service == null) {
            throw new RemoteException("MediaPlayerService is not connected");
        }
        return service.getMediaController();
    }

    public long getPosition() throws RemoteException {
        return controller().getCurrentPosition();
    }

    public void seek(long position) throws RemoteException {
        controller().seek(position);
    }

    public boolean isPlaying() throws RemoteException {
        return controller().isPlaying();
    }

    public long getDuration() throws RemoteException {
        return controller().getDuration();
    }

    /**
     * How much of the current track is buffered, in percent.
     */
    public int getBufferPosition() throws RemoteException {
        return controller().getBufferPercent();
    }

    /**
     * 0 = off, 1 = repeat one, 2 = repeat all.
     */
    public int getRepeatMode() throws RemoteException {
        return controller().getPlayMode();
    }

    public void setRepeatMode(int mode) throws RemoteException {
        controller().setPlayMode(mode);
    }

    public boolean isShuffle() throws RemoteException {
        return controller().isShuffle();
    }

    public void setShuffle(boolean shuffle) throws RemoteException {
        controller().setShuffle(shuffle);
    }

    /**
     * type: 1 = equalizer, 2 = bass boost, 3 = virtualizer.
     */
    public boolean isEffectEnabled(int type) throws RemoteException {
        return controller().getAudioEffect().isEnabled(type);
    }

    /**
     * Returns the state the effect is in afterwards.
     */
    public boolean setEffectEnabled(int type, boolean enabled) throws RemoteException {
        // The state is read back after setting instead of being assumed from the enabled argument.
        controller().getAudioEffect().setEnabled(type, enabled);
        return controller().getAudioEffect().isEnabled(type);
    }

    /**
     * The effects of the playing session: equalizer bands and presets, bass boost, virtualizer.
     */
    public AudioEffect getAudioEffect() throws RemoteException {
        return controller().getAudioEffect();
    }

    /**
     * Stores the current effect settings as the given preset, the one the player loads at start.
     */
    public void applyEffect(int preset) throws RemoteException {
        // Hands the controller's current effect settings to AudioEffectSetting.savePreset under
        // the given preset number.
        AudioEffectSetting.savePreset(controller().getAudioEffectSetting(), preset);
    }
}
