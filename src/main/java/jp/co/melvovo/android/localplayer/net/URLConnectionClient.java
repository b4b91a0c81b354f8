/*
 * Performs one HTTP(S) request with HttpURLConnection and wraps the status, headers and body
 * stream in a URLResponse. Callers build a URLRequest, call execute, read the body from the
 * response, then call disconnect. disconnect closes the connection kept in the instance field, and
 * a second execute before it replaces that field. Cookies come from the WebView CookieManager for
 * the request URL, and timeouts come from StreamMediaServer.
 */
package jp.co.melvovo.android.localplayer.net;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;


import jp.co.melvovo.android.localplayer.util.LogUtil;

import org.apache.http.Header;

public class URLConnectionClient {

    private static final String TAG = URLConnectionClient.class.getSimpleName();
    private HttpURLConnection connection;

    public static class URLRequest {

        URL url;
        String method;
        /**
         * addHeader drops any header whose value is null.
         */
        ArrayList<Header> headers = new ArrayList<Header>();

        public URLRequest(URL url) {
            this.url = url;
            // Every request starts as GET; the field is package-private, so code in this package
            // can change it.
            this.method = "GET";
        }

        public void addHeader(Header header) {
            if (header.getValue() != null) {
                headers.add(header);
            }
        }
    }

    public static class URLResponse {

        int statusCode;
        String message;
        long contentLength;
        String contentType;
        String contentEncoding;
        Map<String, List<String>> headers;
        InputStream inputStream;

        public URLResponse() {
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getMessage() {
            return message;
        }

        public long getContentLength() {
            return contentLength;
        }

        public Map<String, List<String>> getHeaders() {
            return headers;
        }

        public InputStream getInputStream() {
            return inputStream;
        }

        public InputStream getDecodedInputStream() throws IOException {
            // Only the exact value gzip is unwrapped; any other encoding, or none, returns the raw
            // stream.
            if ("gzip".equals(contentEncoding)) {
                return new GZIPInputStream(inputStream);
            }
            return inputStream;
        }
    }

    /**
     * Returns null on any IOException while connecting or reading the status. For a non-2xx reply
     * it returns a response with the code and a message but no headers or stream.
     */
    public URLResponse execute(URLRequest req) {
        URLResponse res = new URLResponse();

        try {
            LogUtil.debug(TAG, "https request:" + req.url.toString());
            String cookie = CookieManager.getInstance().getCookie(req.url.toString());
            connection = (HttpURLConnection) req.url.openConnection();
            // クッキーの設定
            if (cookie != null) {
                connection.setRequestProperty("cookie", cookie);
            }
            connection.setConnectTimeout(StreamMediaServer.connectTimeout);
            connection.setReadTimeout(StreamMediaServer.readTimeout);
            connection.setRequestMethod(req.method);
            // Two setups: with caller headers, exactly those are sent and caches are disabled;
            // with none, keep-alive and identity encoding are requested and redirects are
            // followed.
            if(req.headers.size() > 0) {
                for(Header h : req.headers) {
                    if(h.getValue() != null) {
                        LogUtil.debug(TAG, "set " + h.getName() + " , " + h.getValue());
                        connection.setRequestProperty(h.getName(), h.getValue());
                    }
                }
                connection.setDoInput(true);
                connection.setUseCaches(false);
            } else {
                connection.setRequestProperty("Connection", "keep-alive");
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setDoInput(true);
                connection
                        .setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
            }
            connection.connect();
            // ステータスコードの確認
            res.statusCode = connection.getResponseCode();
            // getResponseCode gives -1 when the reply is not valid HTTP.
            if (res.statusCode == -1) {
                res.message = "Invalid response from " + req.url.toString();
            } else if (res.statusCode / 100 != 2) {
                res.message = "Expected status code 2xx, got " + res.statusCode;
            } else {
                res.headers = connection.getHeaderFields();
                // getContentLength returns an int, which is -1 when the server sends no
                // Content-Length; it is stored widened to long.
                res.contentLength = connection.getContentLength();
                res.contentType = connection.getContentType();
                res.contentEncoding = connection.getContentEncoding();
                res.inputStream = connection.getInputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
