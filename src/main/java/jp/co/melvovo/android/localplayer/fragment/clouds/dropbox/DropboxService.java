/*
 * Holds the one process-wide Dropbox client and the credentials saved for it in the "pref.dropbox"
 * preferences. getApi builds the client lazily, restoring a stored OAuth 2 token or OAuth 1 key
 * pair into a new session. authenticate starts the OAuth 2 flow when not linked, and a later
 * isLinked call completes that flow and saves the token; unlinkAccount drops the link and wipes
 * the stored values. createHttpClient builds an HTTP/1.1 client on the application's shared
 * connection manager.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import jp.co.melvovo.android.localplayer.core.MyApplication;
import jp.co.melvovo.android.localplayer.net.StreamMediaServer;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class DropboxService {
    private static final String TAG = DropboxService.class.getSimpleName();
    /**
     * Static, so every DropboxService instance shares it; the session is built from whatever
     * credentials are stored at the first getApi call.
     */
    private static DropboxAPI<AndroidAuthSession> api;

    /**
     * Always returns false; the outcome of the flow is only known when isLinked is called
     * afterwards.
     */
    public boolean authenticate(Context context) {

        if(!isLinked(context))
        {
            ((AndroidAuthSession)getApi(context).getSession()).startOAuth2Authentication(context);
        }
        return false;
    }
    public DropboxAPI<AndroidAuthSession> getApi(Context context){
        if(api==null)
        {
            AndroidAuthSession session = createSession(context);
            api = new DropboxAPI<AndroidAuthSession>(session);
        }
        return api;
    }

    public boolean isLinked(Context context) {
        if(context!=null){
            AndroidAuthSession session = (AndroidAuthSession)getApi(context).getSession();

            // A successful flow with no saved token is finished and persisted once; after that
            // hasStoredToken is true and this branch is skipped. An IllegalStateException from
            // finishing is printed and the session's own link state is returned.
            if(!hasStoredToken(context) && session.authenticationSuccessful()) {
                try {
                    session.finishAuthentication();
                    storeCredentials(context, session);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            return session.isLinked();
        }
        return false;
    }

    public void unlinkAccount(Context context) {
        ((AndroidAuthSession)getApi(context).getSession()).unlink();
        clearStoredCredentials(context);
    }

    /**
     * An OAuth 2 token is saved under the marker key "oauth2:", which restoreCredentials uses to
     * tell it apart from an OAuth 1 key and secret; when the session has neither, nothing is
     * written.
     */
    private void storeCredentials(Context context, AndroidAuthSession session) {

        String oauth2 = session.getOAuth2AccessToken();
        if(oauth2!=null) {
            SharedPreferences.Editor e =context.getSharedPreferences("pref.dropbox", 0).edit();
            e.putString("ACCESS_KEY", "oauth2:");
            e.putString("ACCESS_SECRET", oauth2);
            e.commit();
        }else{
            AccessTokenPair oauth1 = session.getAccessTokenPair();
            if (oauth1 != null) {
                SharedPreferences.Editor e =context.getSharedPreferences("pref.dropbox", 0).edit();
                e.putString("ACCESS_KEY", oauth1.key);
                e.putString("ACCESS_SECRET", oauth1.secret);
                e.commit();
            }
        }
    }

    private void clearStoredCredentials(Context context){
        SharedPreferences.Editor e =context.getSharedPreferences("pref.dropbox", 0).edit();
        e.clear();
        e.commit();
    }

    /**
     * Only the key is checked, so a saved key with a missing secret still counts as a stored
     * token.
     */
    public boolean hasStoredToken(Context context){
        SharedPreferences prefs = context.getSharedPreferences("pref.dropbox", 0);
        String key = prefs.getString("ACCESS_KEY", null);
        return  (key != null);
    }

    private void restoreCredentials(Context context, AndroidAuthSession session) {

        SharedPreferences prefs =context.getSharedPreferences("pref.dropbox", 0);
        String key = prefs.getString("ACCESS_KEY", null);
        String secret = prefs.getString("ACCESS_SECRET", null);
        // Missing or empty values leave the session without credentials.
        if (key == null || secret == null || key.length() == 0 || secret.length() == 0)
        {
        } else if (key.equals("oauth2:")) {

            // If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
            session.setOAuth2AccessToken(secret);
        } else {

            // Still support using old OAuth 1 tokens.
            session.setAccessTokenPair(new AccessTokenPair(key, secret));
        }
    }

    private AndroidAuthSession createSession(Context context){
        final String APP_KEY = "YOUR_APP_KEY";
        final String APP_SECRET = "YOUR_APP_SECRET";
        AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        restoreCredentials(context, session);
        return session;
    }

    /**
     * Uses the connect and read timeouts from StreamMediaServer and a limit of 5 total
     * connections, and shares the application's connection manager across clients.
     */
    public HttpClient createHttpClient(Context context){
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, StreamMediaServer.connectTimeout);
        HttpConnectionParams.setSoTimeout(params, StreamMediaServer.readTimeout);
        ConnManagerParams.setMaxTotalConnections(params, 5);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        ClientConnectionManager connMgr = ((MyApplication)context.getApplicationContext()).getConnectionManager();

        return new DefaultHttpClient(connMgr, params);
    }
}
