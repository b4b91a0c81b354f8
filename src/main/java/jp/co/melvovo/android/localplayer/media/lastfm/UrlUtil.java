/*
 * Appends request parameters to a base URL as a query string, encoding each key and value as UTF-8
 * form data in the map's iteration order.
 */
package jp.co.melvovo.android.localplayer.media.lastfm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtil {

    /** The URL with the parameters as a UTF-8 encoded query, e.g. base?method=album.getInfo&artist=A. */
    public static String buildUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        // A base that already has a query gets its first new pair after '&' rather than a second
        // '?'.
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                // Every later pair is joined with '&'; an empty map returns the base unchanged.
                sep = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
