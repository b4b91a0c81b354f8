/*
 * Keeps one lazily built Box client per instance, signed in from a token stored as JSON under
 * AUTH_DATA in the pref.box preferences. It also keeps one process-wide REST client for raw
 * downloads. saveAuthData writes a new token and applies it to the live client, and
 * releaseConnections trims the shared pool once a stream ends.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.box;

import android.content.Context;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.BoxRESTClient;
import com.box.restclientv2.IBoxRESTClient;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;

/**
 * Holds a Box client built on first use with the token saved in the "pref.box" preferences, so
 * every instance signs in with the same account.
 */
public class BoxnetService {
    private BoxAndroidClient client;
    /**
     * Static, so every BoxnetService shares one connection pool, unlike client, which each
     * instance builds for itself.
     */
    private static BoxRESTClient restClient;

    public BoxAndroidClient getClient(Context context) {
        if (client == null) {
            client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null, null);
            // The token is read only when the client is first built; after that, changes reach the
            // client only through saveAuthData.
            String json = context.getSharedPreferences("pref.box", 0).getString("AUTH_DATA", null);
            if (json != null) {
                client.authenticate(client.getJSONParser().parseIntoBoxObjectQuietly(json, BoxAndroidOAuthData.class));
            }
        }
        return client;
    }

    public boolean isAuthenticated2(Context context) {
        return getClient(context).isAuthenticated();
    }

    public boolean hasAccessToken(Context context) {
        // Checks the stored token only, without building a client or contacting Box.
        return context.getSharedPreferences("pref.box", 0).getString("AUTH_DATA", null) != null;
    }

    public void saveAuthData(Context context, BoxAndroidOAuthData authData) {
        // getClient runs here before client is used below, so client is non-null when authenticate
        // is called, even on a fresh instance.
        context.getSharedPreferences("pref.box", 0).edit()
                .putString("AUTH_DATA", getClient(context).getJSONParser().convertBoxObjectToJSONStringQuietly(authData))
                .commit();
        client.authenticate(authData);
    }

    /**
     * The requests the client's own managers do not cover (downloads with the player's headers) go
     * through this pooled client, one for the whole process.
     */
    public IBoxRESTClient getRestClient() {
        if (restClient == null) {
            restClient = new BoxRESTClient(new BoxConnectionManagerBuilder().build());
        }
        return restClient;
    }

    public void releaseConnections() {
        if (restClient != null) {
            ClientConnectionManager connMgr = restClient.getRawHttpClient().getConnectionManager();
            connMgr.closeExpiredConnections();
            // An idle timeout of 0 closes every idle connection, not just the expired ones.
            connMgr.closeIdleConnections(0, TimeUnit.MILLISECONDS);
        }
    }
}
