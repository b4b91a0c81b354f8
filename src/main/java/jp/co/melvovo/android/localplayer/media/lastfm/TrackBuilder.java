/*
 * Turns a track element into a Track; with no album child, findNode gives null and the Track gets
 * an empty array.
 */
package jp.co.melvovo.android.localplayer.media.lastfm;

import org.w3c.dom.Node;

/**
 * A track's images are those of the album element inside it.
 */
public class TrackBuilder extends XMLBuilder<Track> {

    @Override
    public Track build(Node node) {
        return new Track(getImages(XMLUtil.findNode(node, "album")));
    }
}
