/*
 * Holds the image URLs that TrackBuilder gathers from a track element's album child; getImages
 * returns the stored array unchanged.
 */
package jp.co.melvovo.android.localplayer.media.lastfm;

/**
 * The track of a track.getInfo answer; its images (those of its album) are ordered small to large.
 */
public class Track {
    private final ImageUrl[] images;

    public Track(ImageUrl[] images) {
        this.images = images;
    }

    public ImageUrl[] getImages() {
        return images;
    }
}
