/*
 * Event carrying either track ids or string keys for a play order update; each constructor sets at
 * most one, leaving the other null.
 */
package jp.co.melvovo.android.localplayer.fragment.playorder;

public class UpdatePlayOrderEvent {
    private long[] trackIds = null;
    private String[] keys;

    public UpdatePlayOrderEvent() {

    }

    public UpdatePlayOrderEvent(long[] trackIds) {
        this.trackIds = trackIds;
    }

    public UpdatePlayOrderEvent(String[] keys) {
        this.keys = keys;
    }

    public long[] getTrackIds() {
        return trackIds;
    }

    public String[] getKeys() {
        return keys;
    }
}
