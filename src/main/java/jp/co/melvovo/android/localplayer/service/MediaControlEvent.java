/*
 * Event objects describing a player state change, optionally with the track it concerns; the
 * nested MediaProgressEvent carries only a position.
 */
package jp.co.melvovo.android.localplayer.service;

import jp.co.melvovo.android.localplayer.api.ITrack;

/**
 * A change of the player's state, posted on MyApplication.getEventBus().
 */
public class MediaControlEvent {
    public enum EventType {
        START, STOP, PAUSE, BUFFRING, PREPARED, CURRENT_TRACK_CHANGE, NEXT_TRACK_CHANGE
    }

    /**
     * The playback position in ms, posted while playing and after a seek.
     */
    public static class MediaProgressEvent {
        private final long position;

        public MediaProgressEvent(long position) {
            this.position = position;
        }

        public long getPosition() {
            return position;
        }
    }

    private final EventType type;
    private final ITrack track;

    /**
     * An event built this way carries a null track, for types that concern no track.
     */
    public MediaControlEvent(EventType type) {
        this(type, null);
    }

    /**
     * The track may be null; getTrack returns it as given.
     */
    public MediaControlEvent(EventType type, ITrack track) {
        this.type = type;
        this.track = track;
    }

    public EventType getType() {
        return type;
    }

    public ITrack getTrack() {
        return track;
    }
}
