/*
 * Holds the image URLs read from one album element; AlbumBuilder fills it, and getImages returns
 * the stored array itself.
 */
package jp.co.melvovo.android.localplayer.media.lastfm;

/**
 * The album of an album.getInfo answer; its images are ordered small to large.
 */
public class Album {
    private final ImageUrl[] images;

    public Album(ImageUrl[] images) {
        this.images = images;
    }

    public ImageUrl[] getImages() {
        return images;
    }
}
