/*
 * Immutable holder for one image URL, taken from an image element's trimmed text by
 * XMLBuilder.getImages.
 */
package jp.co.melvovo.android.localplayer.media.lastfm;

/**
 * One image of a last.fm answer: its URL.
 */
public class ImageUrl {
    private final String url;

    public ImageUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
