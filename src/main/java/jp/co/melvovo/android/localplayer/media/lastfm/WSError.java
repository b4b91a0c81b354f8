/*
 * Unchecked exception carrying a web service error message and its numeric code, which is 0 when
 * the answer gives none.
 */
package jp.co.melvovo.android.localplayer.media.lastfm;

/**
 * An error answer of the web service: {@code <error code="N">message</error>}.
 */
public class WSError extends RuntimeException {
    private final int code;

    public WSError(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
