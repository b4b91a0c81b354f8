package jp.co.melvovo.android.localplayer.media.lastfm;

/**
 * One image of a last.fm answer: its URL and size name ("small" … "extralarge").
 */
public class ImageUrl {
    private final String url;
    private final String size;

    public ImageUrl(String url, String size) {
        this.url = url;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public String getSize() {
        return size;
    }
}
