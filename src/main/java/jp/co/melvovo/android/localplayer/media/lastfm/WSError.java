package jp.co.melvovo.android.localplayer.media.lastfm;

/**
 * An error answer of the web service: {@code <error code="N">message</error>}.
 */
public class WSError extends RuntimeException {
    private final String method;
    private final int code;

    public WSError(String method, String message, int code) {
        super(message);
        this.method = method;
        this.code = code;
    }

    public String getMethod() {
        return method;
    }

    public int getCode() {
        return code;
    }
}
