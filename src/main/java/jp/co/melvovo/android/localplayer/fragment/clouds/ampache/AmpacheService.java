/*
 * Keeps per-server settings for an Ampache server as JSON strings in one private preferences file
 * and queries the server's XML API over HTTP. The setters only change an in-memory JSON object, so
 * saveConfig must run to persist them, and getConfig reloads from preferences whenever the stored
 * update stamp changes. request performs a handshake first when the shared token is more than five
 * minutes old, then builds a query string, fetches the URL and streams the reply through a SAX
 * handler chosen by action name. Each handler collects parsed items into its items list and
 * records any error element. authenticate runs the same handshake on a background task and reports
 * the outcome through a callback.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.ampache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient.URLRequest;
import jp.co.melvovo.android.localplayer.net.URLConnectionClient.URLResponse;
import jp.co.melvovo.android.localplayer.util.LogUtil;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheAlbum;
import org.xml.sax.Attributes;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheArtist;
import java.io.CharArrayWriter;
import org.xml.sax.helpers.DefaultHandler;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpachePlaylist;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheSong;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheTag;
import jp.co.melvovo.android.localplayer.fragment.clouds.ampache.objects.AmpacheVideo;

/**
 * Instance fields hold the cached configuration and the notification flags, while token and
 * lastAuthTime are static and therefore shared by every instance in the process.
 */
public class AmpacheService {
    final static String logTag = AmpacheService.class.getSimpleName();

    private Context context;
    private String serverId;
    private SharedPreferences prefs;
    private JSONObject config;
    private long lastUpdate;
    /**
     * Session token from the last handshake, sent as the auth parameter of every non-handshake
     * request; null or empty means there is no session.
     */
    private static String token;
    /**
     * Set once request has tried a handshake, so getAuthMessageId can tell a failed attempt from
     * no attempt at all.
     */
    private boolean handshakeSent = false;
    private boolean authPending = false;
    /**
     * Token state seen by the previous getAuthMessageId call, used to detect a change.
     */
    private boolean hadToken = false;
    /**
     * Stops the no-auth message from being reported again until a token has been obtained.
     */
    private boolean notified = false;
    private boolean tokenPending = false;
    /**
     * Time in milliseconds of the last successful handshake; zero forces the next request to
     * handshake.
     */
    private static long lastAuthTime = 0;

    /**
     * Lowercase digits indexed by nibble value, used by toHex.
     */
    private final char[] hexDigits = "0123456789abcdef".toCharArray();

    public AmpacheService(Context context) {
        this.context = context;
        // Settings for all servers live in this one preferences file, each under a key built from
        // its server id.
        this.prefs = this.context.getSharedPreferences("config.ampahe", Context.MODE_PRIVATE);
        //SAX2ドライバ(Android標準）を利用できるようにする
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
    }

    /**
     * The in-memory stamp no longer matches the stored key.lastupdate after this, which makes the
     * next getConfig reload from preferences.
     */
    public void updateLastUpdate() {
        this.lastUpdate = System.currentTimeMillis();
    }

    /**
     * Returns the cached settings, reloading them from config.<serverId> when nothing is cached or
     * the stored key.lastupdate differs from the last one seen. The cache is not keyed by server
     * id, so switching servers depends on setServerId clearing it. An empty or unparsable stored
     * string keeps the object already cached, and a fresh empty object is made only when none is
     * cached.
     */
    public JSONObject getConfig(String serverId) {
        long tmp = prefs.getLong("key.lastupdate", 0);
        // Recording the id here makes later getServerId calls return it.
        this.serverId = serverId;
        if (config == null || tmp != lastUpdate) {
            lastUpdate = tmp;
            String tmpstr = prefs.getString("config." + serverId, "");
            if (tmpstr.length() > 0) {
                try {
                    config = new JSONObject(tmpstr);
                    return config;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (config == null) {
                config = new JSONObject();
            }
        }
        return config;
    }

    /**
     * Derives server ids from preference keys with the config. prefix; for example the key
     * config.home yields home. Order follows the iteration of the map from getAll.
     */
    public List<String> listServerIds() {
        List<String> keys = new ArrayList<>();
        Map<String, ?> list = prefs.getAll();
        for (Map.Entry<String, ?> entry : list.entrySet()) {
            String tmp = entry.getKey();
            if (tmp.startsWith("config.")) {
                keys.add(tmp.substring("config.".length()));
            }
        }
        return keys;
    }

    /**
     * Returns the URLs that saveConfig has recorded for this id, or an empty array when none were
     * saved.
     */
    public String[] getServerUrls(String serverId) {
        Set<String> serverList = prefs.getStringSet(serverId + ".key.serverId.list", new HashSet<String>());
        return (String[]) serverList.toArray(new String[0]);
    }

    /**
     * Writes the in-memory settings under config.<serverId> with a new key.lastupdate stamp, then
     * adds the current server URL to that id's URL set. A null id saves under the current server
     * id; a non-null id also becomes the current one. commit writes synchronously.
     */
    public void saveConfig(String serverId) {
        if (serverId == null) {
            serverId = getCurrentServerId();
        } else {
            setCurrentServerId(serverId);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config." + serverId, config.toString());
        // This stamp now differs from this instance's lastUpdate, so the next getConfig here
        // re-reads the JSON just written.
        editor.putLong("key.lastupdate", System.currentTimeMillis());
        editor.commit();

        String tmp = getServerUrl();
        // getStringSetが返すSetは変更してはいけないのでコピーする
        Set<String> serverList = new HashSet<String>(prefs.getStringSet(serverId + ".key.serverId.list", new HashSet<String>()));
        // The set is written again only for a new URL, so repeated saves with the same URL change
        // nothing.
        if(!serverList.contains(tmp)) {
            serverList.add(tmp);
            editor.putStringSet(serverId + ".key.serverId.list", serverList);
            editor.commit();
        }
    }

    /**
     * Returns the default both when the key is absent and when reading it throws, so callers never
     * see a JSONException.
     */
    public String getString(JSONObject config, String key, String default_value) {
        if (config.has(key)) {
            try {
                return config.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return default_value;
    }

    /**
     * Same contract as getString, for integers.
     */
    public int getInt(JSONObject config, String key, int default_value) {
        if (config.has(key)) {
            try {
                return config.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return default_value;
    }

    /**
     * A failing put is printed and swallowed.
     */
    public void putString(JSONObject config, String key, String value) {
        try {
            config.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putInt(JSONObject config, String key, int value) {
        try {
            config.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to default when no current id has ever been stored.
     */
    public String getCurrentServerId() {
        return prefs.getString("key.serverId", "default");
    }

    public void setCurrentServerId(String serverId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key.serverId", serverId);
        editor.commit();
    }

    /**
     * Falls back to the persisted current id the first time it is needed.
     */
    public String getServerId() {
        if (serverId == null) {
            serverId = getCurrentServerId();
        }
        return serverId;
    }

    /**
     * A changed id drops the cached config, so getConfig loads the new server's settings; the same
     * id keeps the cache. A null argument throws a NullPointerException here.
     */
    public void setServerId(String serverId) {
        if (!serverId.equals(this.serverId)) {
            this.serverId = serverId;
            this.config = null;
        }
    }

    /**
     * The setters below only modify the cached JSON object; nothing is persisted until saveConfig
     * runs.
     */
    public String getServerUrl() {
        return getString(getConfig(getServerId()), "key.serverurl", "");
    }

    public void setServerUrl(String serverurl) {
        putString(getConfig(getServerId()), "key.serverurl", serverurl);
    }

    public String getUserId() {
        return getString(getConfig(getServerId()), "key.userid", "");
    }

    public void setUserId(String userid) {
        putString(getConfig(getServerId()), "key.userid", userid);
    }

    public String getPassword() {
        return getString(getConfig(getServerId()), "key.password", "");
    }

    public void setPassword(String password) {
        putString(getConfig(getServerId()), "key.password", password);
    }

    /**
     * The page size is 100 when no limit has been stored.
     */
    public int getLimit() {
        return getInt(getConfig(getServerId()), "key.limit", 100);
    }

    public void setLimit(int limit) {
        putInt(getConfig(getServerId()), "key.limit", limit);
    }

    public String combine(String server, String path) {
        return server+path;
    }

    public String getApiPath() {
        return getString(getConfig(getServerId()), "key.apipath", "/server/xml.server.php");
    }

    public void setApiPath(String apipath) {
        putString(getConfig(getServerId()), "key.apipath", apipath);
    }

    /**
     * Clears URL and credentials, persists that, then drops the cached config, the shared token
     * and the auth time, so the next request must handshake again.
     */
    public void reset(Context context) {
        setServerUrl("");
        setUserId("");
        setPassword("");
        setApiPath("/server/xml.server.php");
        saveConfig(getServerId());
        config = null;
        token = null;
        lastAuthTime = 0;
    }

    /**
     * True only when both user id and password are non-empty; the server is not contacted.
     */
    public boolean hasCredentials(Context context) {
        return getUserId().length() > 0 && getPassword().length() > 0;
    }

    /**
     * Checks the given credentials against the given server with a handshake on an AsyncTask,
     * independently of the saved configuration. The callback runs from onPostExecute on the main
     * thread.
     */
    public void authenticate(final String serverurl, final String apipath, final String user, final String password, final AmpacheService.AmpacheCallback callback) {
        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected void onPostExecute(final Throwable error) {
                notifyResult(error);
            }

            @Override
            protected Throwable doInBackground(Void... params) {
                return authenticateInBackground(params);
            }

            // Returns null on success or the failure to report. The token obtained is held in a
            // local variable, so this check does not change the shared static token.
            protected Throwable authenticateInBackground(Void... params) {
                AmpacheService.AmpacheHandler result;
                Throwable throwable = null;
                // Handshake parameters carry a hashed key and timestamp instead of a token;
                // filter, offset and limit are not sent for this action.
                RequestParams reqParams = buildParams(user, password, "handshake", "", null, 0, -1);
                try {
                    result = fetch(serverurl, apipath, reqParams, new AmpacheService.AmpacheAuthParser());
                    if (result != null) {
                        AmpacheService.AmpacheAuthParser parser = (AmpacheService.AmpacheAuthParser) result;
                        String token = parser.auth;
                        LogUtil.debug(logTag, "get token:" + !token.isEmpty());
                        if (token.isEmpty()) {
                            // refused (the server's error text) or no answer at all
                            throwable = new IOException(parser.errorMessage);
                        }
                    }
                } catch (Exception e) {
                    // fetch throws SAXException and IOException without declaring them
                    if (!(e instanceof SAXException) && !(e instanceof IOException)) {
                        // Any other exception is rethrown and escapes doInBackground instead of
                        // reaching the callback.
                        throw e;
                    }
                    e.printStackTrace();
                    throwable = e;
                }
                return throwable;
            }

            // A null error means success.
            protected void notifyResult(Throwable error) {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        }.execute();
    }

    /**
     * Overload without the add parameter.
     */
    public AmpacheService.AmpacheHandler request(String action, String filter, int offset, int limit) {
        return request(action, filter, null, offset, limit);
    }

    /**
     * Returns the filled handler for action, or null when a required handshake yields no token.
     * When more than 1000*60*5 = 300000 ms have passed since the last successful handshake, which
     * is always true on the first call because lastAuthTime starts at zero, the token is cleared
     * and renewed before the actual request is sent. Network and parse errors propagate from fetch
     * undeclared.
     */
    public AmpacheService.AmpacheHandler request(String action, String filter, String add, int offset, int limit) {
        AmpacheService.AmpacheHandler handler = null;
        LogUtil.debug(logTag, "requestSearchSync:" + action);
        long current = System.currentTimeMillis();
        if(current-lastAuthTime > (1000L*60L*5L)) {
            AmpacheService.AmpacheHandler result;
            // Clearing first means a failed handshake leaves no earlier token behind.
            token = "";
            result = execute(createParams("handshake", "", null, 0, -1), new AmpacheService.AmpacheAuthParser());
            if (result != null) {
                handshakeSent = true;
                AmpacheService.AmpacheAuthParser parser = (AmpacheService.AmpacheAuthParser) result;
                token = parser.auth;
                LogUtil.debug(logTag, "get token:" + !token.isEmpty());


                // Only a non-empty token restarts the five-minute timer; otherwise the next call
                // tries the handshake again.
                if(token != null && token.length() > 0) {
                    lastAuthTime = System.currentTimeMillis();
                    RequestParams params = createParams(action, filter, add, offset, limit);
                    return execute(params, createHandler(action));
                }
            }
            // Reached when the handshake reply has no auth text; handler stays null.
            handshakeSent = true;
            token = "";
        } else {
            RequestParams params = createParams(action, filter, add, offset, limit);
            // Within the five-minute window the stored token is reused without being checked.
            handler = execute(params, createHandler(action));
        }
        return handler;
    }

    /**
     * Sends to the saved server URL and API path.
     */
    private AmpacheService.AmpacheHandler execute(RequestParams params, AmpacheService.AmpacheHandler handler) {
        return fetch(getServerUrl(), getApiPath(), params, handler);
    }

    /**
     * SneakyThrows lets IOException and SAXException from connecting and parsing escape without a
     * throws clause; authenticate catches them by type.
     */
    @SneakyThrows
    private AmpacheService.AmpacheHandler fetch(String serverurl, String path, RequestParams params, AmpacheService.AmpacheHandler handler) {
        XMLReader reader;
        URLConnectionClient connection = null;
        String baseUrl = combine(serverurl, path);
        // Only spaces in the base URL are encoded here; the query comes from RequestParams.encode.
        // The debug log prints the base URL alone, without the query that holds the auth key or
        // token.
        String url = buildUrl(true, baseUrl, params);
        LogUtil.debug(logTag, "ampache request url:" + baseUrl);
        try {
            connection = new URLConnectionClient();
            URLConnectionClient.URLResponse response = connection.execute(new URLConnectionClient.URLRequest(new URL(url)));
            // With a null response the handler is returned unfilled, with no items and no error.
            if (response != null) {
                reader = XMLReaderFactory.createXMLReader();
                reader.setContentHandler(handler);
                InputStream in = response.getInputStream();
                if (in == null) {
                    throw new IOException("stream was null");
                }
                // Parsing is streamed: the handler's callbacks fill its items and error fields
                // while the XML is read.
                reader.parse(new InputSource(in));
            }
            return handler;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Maps an API action name to the parser for its reply; several actions share one parser, e.g.
     * album_songs and search_songs both use the song parser. Any unlisted action returns null.
     */
    public static AmpacheService.AmpacheHandler createHandler(String action) {
        AmpacheService.AmpacheHandler handler = null;
        // The base handler records only an error element.
        if (action.equals("ping")) {
            handler = new AmpacheService.AmpacheHandler();
        } else if (action.equals("handshake")) {
            handler = new AmpacheService.AmpacheAuthParser();
        } else if (action.equals("artists")) {
            handler = new AmpacheService.AmpacheArtistParser();
        } else if (action.equals("albums")) {
            handler = new AmpacheService.AmpacheAlbumParser();
        } else if (action.equals("artist_albums")) {
            handler = new AmpacheService.AmpacheAlbumParser();
        } else if (action.equals("artist_songs")) {
            handler = new AmpacheService.AmpacheSongParser();
        } else if (action.equals("album_songs")) {
            handler = new AmpacheService.AmpacheSongParser();
        } else if (action.equals("playlist_songs")) {
            handler = new AmpacheService.AmpacheSongParser();
        } else if (action.equals("tag_artists")) {
            handler = new AmpacheService.AmpacheArtistParser();
        } else if (action.equals("playlists")) {
            handler = new AmpacheService.AmpachePlaylistParser();
        } else if (action.equals("videos")) {
            handler = new AmpacheService.AmpacheVideoParser();
        } else if (action.equals("song")) {
            handler = new AmpacheService.AmpacheSongParser();
        } else if (action.equals("songs")) {
            handler = new AmpacheService.AmpacheSongParser();
        } else if (action.equals("tags")) {
            handler = new AmpacheService.AmpacheTagParser();
        } else if (action.equals("search_songs")) {
            handler = new AmpacheService.AmpacheSongParser();
        }
        return handler;
    }

    /**
     * Appends the encoded parameters after ? when the URI has no query yet and after & otherwise;
     * for example base?x=1 plus action=ping gives base?x=1&action=ping. When encode is true only
     * spaces are replaced, so other characters in the URI pass unchanged.
     */
    public static String buildUrl(boolean encode, String uri, RequestParams httpParams) {
        if (encode) {
            uri = uri.replace(" ", "%20");
        }
        if (httpParams != null) {
            String params = httpParams.encode();
            if (!uri.contains("?")) {
                uri += "?" + params;
            } else {
                uri += "&" + params;
            }
        }
        return uri;
    }

    /**
     * tokenの有無の変化から、通知するメッセージのリソースIDを返す。
     * tokenを失った場合と、handshake後もtokenが得られない場合に通知する。
     *
     * @return メッセージのリソースID、通知しない場合は0
     */
    public int getAuthMessageId() {
        int id = 0;
        boolean hasToken = token != null && !token.equals("");

        try {
            // Cases by previous and current token state: had and has gives 0; had but lost gives
            // authfailed; never had and still none gives noauth once, and only after a handshake
            // was tried; gaining a token clears notified so a later loss can be reported again.
            if(hadToken || !hasToken) {
                if(hadToken && !hasToken) {
                    notified = true;
                    id = R.string.error_authfailed;
                } else if(handshakeSent && !notified && !hadToken && !hasToken) {
                    notified = true;
                    id = R.string.error_noauth;
                }
            } else {
                // authError to authOk
                notified = false;
            }
        }finally {
            // Recorded in finally so the next call compares against this call's state.
            hadToken = hasToken;
        }

        return id;
    }

  /**
   * Adds handshake parameters: auth is the hex SHA-256 of the timestamp string followed by the hex
   * SHA-256 of the password, so the password itself is not sent. If SHA-256 is unavailable nothing
   * is added and the handshake goes out without them.
   */
  private void addAuthParams(String username, String password, RequestParams params) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
        return;
    }

    long now = new Date().getTime();
    // Whole seconds, e.g. 1234567890 ms becomes 1234567.
    String nowStr = String.valueOf(now / 1000L);

    // key
    md.reset();
    // getBytes uses the platform default charset.
    byte[] check = password.getBytes();
    md.update(check, 0, check.length);
    byte[] bhash = md.digest();
    String shash = toHex(bhash);

    md.reset();
    // The seconds string is prefixed to the 64-character password hash, e.g. 1234567 plus the hash
    // gives a 71-character string, which is hashed again.
    check = (nowStr + shash).getBytes();
    md.update(check, 0, check.length);
    bhash = md.digest();
    String key = toHex(bhash);

    params.addStringParam("auth", key);
    params.addStringParam("timestamp", nowStr);
    // Fixed protocol version sent with every handshake.
    params.addStringParam("version", String.valueOf(350001));
    params.addStringParam("user", username);
  }

    /**
     * The saved user id and password matter only for the handshake action.
     */
    private RequestParams createParams(String action, String filter, String add, int offset, int limit) {
        return buildParams(getUserId(), getPassword(), action, filter, add, offset, limit);
    }

    /**
     * Every request gets action; handshake gets the hashed credentials, and every other action
     * gets the current static token. Filter, add, offset and limit are sent for all actions except
     * ping and handshake: empty filter or add are left out, offset is sent only when positive, and
     * a limit of zero or less becomes 5000, so a limit is always present.
     */
    RequestParams buildParams(String username, String password, String action, String filter, String add, int offset, int limit) {
        RequestParams params = new RequestParams();

        params.addStringParam("action", action);
        if(action.equals("handshake")) {
            addAuthParams(username, password, params);
        } else {
            // This is the token set by the last handshake in request; authenticate does not update
            // it.
            params.addStringParam("auth", token);
        }
        if (!action.equals("ping") && !action.equals("handshake")) {
            if (!MiscUtils.isEmpty(filter)) {
                params.addStringParam("filter", filter);
            }
            if (!MiscUtils.isEmpty(add)) {
                params.addStringParam("add", add);
            }
            if (offset > 0) {
                params.addStringParam("offset", String.valueOf(offset));
            }
            if (limit > 0) {
                params.addStringParam("limit", String.valueOf(limit));
            } else {
                params.addStringParam("limit", String.valueOf(5000));
            }
        }
        return params;
    }

    /**
     * Each byte becomes two hex digits, high nibble first; masking before the shift removes sign
     * extension, so the byte 0xAF (-81) gives 10 and 15, written as a then f.
     */
    private String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = hexDigits[(bytes[i] & 0xF0) >>> 4];
            chars[i * 2 + 1] = hexDigits[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Builds one album per album element; attribute values are read when an element starts and
     * text values when it ends.
     */
    public static class AmpacheAlbumParser extends AmpacheService.AmpacheHandler {
        private AmpacheAlbum album;

        public AmpacheAlbumParser() {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            super.startElement(uri, localName, qName, atts);
            // A new album starts at each album element and is added to items when that element
            // closes.
            if (localName.equals("album")) {
                album = new AmpacheAlbum();
                album.id = atts.getValue("id");
            } else if (localName.equals("artist")) {
                album.coverUrl = atts.getValue("id");
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            super.endElement(uri, localName, name);
            // buffer holds the text received since the most recent start tag, which for these leaf
            // elements is their content.
            if (localName.equals("name")) {
                album.name = buffer.toString();
            } else if (localName.equals("artist")) {
                album.artistName = buffer.toString();
            } else if (localName.equals("tracks")) {
                album.genre = buffer.toString();
            } else if (localName.equals("art")) {
                album.year = buffer.toString();
            } else if (localName.equals("rating")) {
                album.rating = MiscUtils.toRating(buffer.toString());
            } else if (localName.equals("album")) {
                items.add(album);
            }
        }
    }

    /**
     * Same pattern as the album parser: one artist per artist element, with counts converted by
     * MiscUtils.toInt.
     */
    static class AmpacheArtistParser extends AmpacheService.AmpacheHandler {
        private AmpacheArtist artist;

        public AmpacheArtistParser() {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            super.startElement(uri, localName, qName, atts);
            if (localName.equals("artist")) {
                artist = new AmpacheArtist();
                artist.id = atts.getValue("id");
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            super.endElement(uri, localName, name);
            if (localName.equals("name")) {
                artist.name = buffer.toString();
            } else if (localName.equals("albums")) {
                artist.albumCount = MiscUtils.toInt(buffer.toString());
            } else if (localName.equals("songs")) {
                artist.songCount = MiscUtils.toInt(buffer.toString());
            } else if (localName.equals("rating")) {
                artist.rating = MiscUtils.toRating(buffer.toString());
            } else if (localName.equals("artist")) {
                items.add(artist);
            }
        }
    }

    /**
     * Keeps the text of the auth element; it stays empty when the reply has none, for example when
     * the server answers with an error element instead.
     */
    static class AmpacheAuthParser extends AmpacheService.AmpacheHandler {

        public String auth = "";

        @Override
        public void endElement(String uri, String localName, String name) {
            super.endElement(uri, localName, name);
            if (localName.equals("auth")) {
                auth = buffer.toString();
            }
        }
    }

    /**
     * Result of authenticate: one of the two methods is called once the background work returns.
     */
    public interface AmpacheCallback {
            public abstract void onSuccess();

            public abstract void onError(Throwable throwable);
        }

    /**
     * Base SAX handler that collects element text into buffer, records an error element's code and
     * message, and gives subclasses the items list to fill. Items accumulate across parses, so one
     * handler serves one reply.
     */
    public static class AmpacheHandler extends DefaultHandler {
        public ArrayList<AmpacheObject> items;
        public String errorMessage;
        public int errorCode;
        /**
         * Text accumulated since the last startElement.
         */
        protected CharArrayWriter buffer;

        public AmpacheHandler() {
            items = new ArrayList<AmpacheObject>();
            errorMessage = null;
            errorCode = 0;
            buffer = new CharArrayWriter();
        }

        public void startDocument() {

        }

        public void endDocument() {
        }

        /**
         * SAX may deliver one text node in several chunks, so chunks are appended rather than
         * assigned.
         */
        public void characters(char ch[], int start, int length) {
            buffer.write(ch, start, length);
        }

        public void startElement(String uri, String localName, String qName, Attributes attr) {

            if (localName.equals("error")) {
                // The code attribute of an error element is converted with MiscUtils.toInt.
                errorCode = MiscUtils.toInt(attr.getValue("code"));
            }
            // Reset comes after reading attributes, so text of an enclosing element before this
            // child is discarded; in <a>x<b>y</b></a> both the end of b and the end of a see y.
            buffer.reset();
        }

        public void endElement(String uri, String localName, String name) {
            if (localName.equals("error")) {
                errorMessage = buffer.toString();
            }
        }
    }

    /**
     * One playlist per playlist element, added to items at its end tag.
     */
    static class AmpachePlaylistParser extends AmpacheService.AmpacheHandler {

        private AmpachePlaylist playlist;

        public AmpachePlaylistParser() {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            super.startElement(uri, localName, qName, atts);
            if (localName.equals("playlist")) {
                playlist = new AmpachePlaylist();
                playlist.id = atts.getValue("id");
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            super.endElement(uri, localName, name);
            if (localName.equals("name")) {
                playlist.name = buffer.toString();
            } else if (localName.equals("owner")) {
                playlist.ownerName = buffer.toString();
            } else if (localName.equals("items")) {
                playlist.description = buffer.toString();
            } else if (localName.equals("playlist")) {
                items.add(playlist);
            }
        }
    }

    /**
     * One song per song element; its artist and album child elements give an id attribute at their
     * start and their text at their end.
     */
    public static class AmpacheSongParser extends AmpacheService.AmpacheHandler {

        private AmpacheSong song;

        public AmpacheSongParser() {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            super.startElement(uri, localName, qName, atts);
            if (localName.equals("song")) {
                song = new AmpacheSong();
                song.id = atts.getValue("id");
            } else if (localName.equals("artist")) {
                song.comment = atts.getValue("id");
            } else if (localName.equals("album")) {
                song.thumbnailUrl = atts.getValue("id");
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            super.endElement(uri, localName, name);
            // The song closes after all its children, so every field is set before the object is
            // added.
            if (localName.equals("song")) {
                items.add(song);
            } else if (localName.equals("title")) {
                song.name = buffer.toString();
            } else if (localName.equals("artist")) {
                song.artistName = buffer.toString();
            } else if (localName.equals("art")) {
                song.albumName = buffer.toString();
            } else if (localName.equals("url")) {
                song.genre = buffer.toString();
            } else if (localName.equals("album")) {
                song.mediaUrl = buffer.toString();
            } else if (localName.equals("genre")) {
                song.trackNumber = buffer.toString();
            } else if (localName.equals("time")) {
                song.coverUrl = buffer.toString();
            } else if (localName.equals("size")) {
                // Size and rating text are converted with MiscUtils helpers; the other fields keep
                // the raw text.
                song.lastPlayed = MiscUtils.toSize(buffer.toString());
            } else if (localName.equals("track")) {
                song.composer = buffer.toString();
            } else if (localName.equals("rating")) {
                song.rating = MiscUtils.toRating(buffer.toString());
            }
        }
    }

    /**
     * One tag per tag element, added to items at its end tag.
     */
    static class AmpacheTagParser extends AmpacheService.AmpacheHandler {

        private AmpacheTag tag;

        public AmpacheTagParser() {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            super.startElement(uri, localName, qName, atts);
            if (localName.equals("tag")) {
                tag = new AmpacheTag();
                tag.id = atts.getValue("id");
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            super.endElement(uri, localName, name);
            if (localName.equals("name")) {
                tag.name = buffer.toString();
            } else if (localName.equals("albums")) {
                tag.tagColor = buffer.toString();
            } else if (localName.equals("artists")) {
                tag.tagName = buffer.toString();
            } else if (localName.equals("tag")) {
                items.add(tag);
            }
        }
    }

    /**
     * One video per video element; each child's text goes to a field when that child closes, and
     * the video is added at its own end tag.
     */
    static class AmpacheVideoParser extends AmpacheService.AmpacheHandler {

        private AmpacheVideo video;

        public AmpacheVideoParser() {
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            super.startElement(uri, localName, qName, atts);
            if (localName.equals("video")) {
                video = new AmpacheVideo();
                video.id = atts.getValue("id");
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) {
            super.endElement(uri, localName, name);
            if (localName.equals("title")) {
                video.name = buffer.toString();
            } else if (localName.equals("mime")) {
                video.title = buffer.toString();
            } else if (localName.equals("resolution")) {
                video.artistName = buffer.toString();
            } else if (localName.equals("size")) {
                video.albumName = buffer.toString();
            } else if (localName.equals("url")) {
                video.mediaUrl = buffer.toString();
            } else if (localName.equals("video")) {
                items.add(video);
            }
        }
    }
}
