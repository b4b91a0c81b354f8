// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served by Maven): Dropbox API v1 calls, sent
// to the base URL in the system property standin.dropbox.url (the stand-in server's /dropbox).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Every call goes to the base URL in the system property standin.dropbox.url, not to Dropbox.
 * Every failure, whether an unlinked session or a server error, is a plain DropboxException, where
 * the SDK throws subclasses such as DropboxUnlinkedException and DropboxServerException.
 */
public class DropboxAPI<SESS_T extends Session> {
    protected final SESS_T session;

    public DropboxAPI(SESS_T session) {
        if (session == null) {
            throw new IllegalArgumentException("session is null");
        }
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** A file's or folder's metadata; with list, a folder's entries in contents. fileLimit 0 or less means 25000. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        String query = "?list=" + list + "&file_limit=" + (fileLimit <= 0 ? 25000 : fileLimit)
                + (hash != null ? "&hash=" + hash : "") + (rev != null ? "&rev=" + rev : "");
        return new Entry(request("/1/metadata/dropbox" + encode(path) + query));
    }

    /** A direct URL to stream the file from. */
    public DropboxLink media(String path, boolean ssl) throws DropboxException {
        try {
            // The ssl argument is ignored here. The link holds only a url, without the expiry time
            // the SDK's DropboxLink carries.
            return new DropboxLink(request("/1/media/dropbox" + encode(path)).getString("url"));
        } catch (JSONException e) {
            throw new DropboxException(e);
        }
    }

    private static String encode(String path) throws DropboxException {
        StringBuilder sb = new StringBuilder();
        try {
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    sb.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
                }
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    private JSONObject request(String pathAndQuery) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("the session is not linked");
        }
        String base = System.getProperty("standin.dropbox.url");
        if (base == null) {
            throw new DropboxException("standin.dropbox.url is not set");
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
            c.setRequestProperty("Authorization", session.getOAuth2AccessToken() != null
                    ? "Bearer " + session.getOAuth2AccessToken() : "OAuth oauth_token=\"" + session.getAccessTokenPair().key + "\"");
            int code = c.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] buf = new byte[8192];
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            } finally {
                c.disconnect();
            }
            JSONObject result = new JSONObject(body.toString("UTF-8"));
            if (code >= 300) {
                throw new DropboxException(result.optString("error", "HTTP " + code));
            }
            return result;
        } catch (IOException | JSONException e) {
            throw new DropboxException(e);
        }
    }

    /** A file's or folder's metadata as the API gives it. */
    public static class Entry {
        /**
         * Only these fields are read from the answer; the SDK's Entry also holds rev, hash, root,
         * icon and more.
         */
        public long bytes;
        /** Human-readable size, e.g. "2.3 MB". */
        public String size;
        /** Last change, e.g. "Sat, 21 Aug 2010 22:31:20 +0000". */
        public String modified;
        public String path;
        public boolean isDir;
        public String mimeType;
        /** A listed folder's entries; null when not listed. */
        public List<Entry> contents;

        Entry(JSONObject o) throws DropboxException {
            bytes = o.optLong("bytes");
            size = o.optString("size");
            modified = o.optString("modified", null);
            path = o.optString("path");
            isDir = o.optBoolean("is_dir");
            mimeType = o.optString("mime_type", null);
            JSONArray list = o.optJSONArray("contents");
            if (list != null) {
                contents = new ArrayList<Entry>();
                for (int i = 0; i < list.length(); i++) {
                    contents.add(new Entry(list.optJSONObject(i)));
                }
            }
        }

        /** The last path part: "b.mp3" of "/a/b.mp3". */
        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The parent folder with a trailing slash: "/a/" of "/a/b.mp3"; "" for "/". */
        public String parentPath() {
            return path.equals("/") ? "" : path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    /** A URL that streams a file. */
    public static class DropboxLink {
        public final String url;

        DropboxLink(String url) {
            this.url = url;
        }
    }
}
