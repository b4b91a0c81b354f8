/*
 * Turns an album element into an Album by collecting the element's direct image children.
 */
package jp.co.melvovo.android.localplayer.media.lastfm;

import org.w3c.dom.Node;

public class AlbumBuilder extends XMLBuilder<Album> {

    @Override
    public Album build(Node node) {
        return new Album(getImages(node));
    }
}
