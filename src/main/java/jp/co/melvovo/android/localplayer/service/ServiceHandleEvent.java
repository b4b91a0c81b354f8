/*
 * Event carrying a connection state; ServiceHolder posts it with CONNECT once the service's binder
 * arrives.
 */
package jp.co.melvovo.android.localplayer.service;

/**
 * Tells the pages that the player service has been connected.
 */
public class ServiceHandleEvent {
    public enum ConnectState {
        CONNECT
    }

    private final ConnectState state;

    public ServiceHandleEvent(ConnectState state) {
        this.state = state;
    }

    public ConnectState getState() {
        return state;
    }
}
