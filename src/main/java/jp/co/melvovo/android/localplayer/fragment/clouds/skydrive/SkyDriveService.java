/*
 * Holds the Live auth client and the connect client used for SkyDrive calls, and keeps session
 * tokens in the "com.microsoft.live" shared preferences. getConnectClient builds the connect
 * client on first use, from a new auth client whose session is restored from those preferences and
 * refreshed. setSession replaces the client after a login, and signOut drops both clients. Both
 * clients are plain unsynchronized fields shared by every caller of one instance.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

public class SkyDriveService {
    private static final String logTag = SkyDriveService.class.getSimpleName();

    public static final String[] SCOPES = new String[] { "wl.signin",
            "wl.basic", "wl.offline_access", "wl.skydrive_update",
            "wl.contacts_create" };

    private LiveAuthClient authClient;
    private LiveConnectClient connectClient;

    /**
     * Keeps the existing auth client and returns false unless force is set or none exists yet.
     * Otherwise it creates a new one, starts its initialization with listener and returns true.
     */
    public boolean initialize(Context context, LiveAuthListener listener,
            boolean force) {
        if (force == false && authClient != null) {
            return false;
        }
        authClient = new LiveAuthClient(context, "YOUR_CLIENT_ID");
        authClient.initialize(Arrays.asList(SCOPES), listener);
        return true;
    }

    public LiveConnectClient getConnectClient(Context context) {
        if (connectClient == null) {
            // The auth client is recreated here even when initialize already made one, and no
            // listener is passed.
            authClient = new LiveAuthClient(context, "YOUR_CLIENT_ID");
            authClient.initialize(Arrays.asList(SCOPES), null);

            // The restored and refreshed session is wrapped, so later calls reuse this client
            // until setSession or signOut clears it.
            restoreSession(context, authClient.getSession());
            connectClient = new LiveConnectClient(authClient.getSession());
        }
        return connectClient;
    }

    /**
     * A null session clears the client and the stored refresh token; a non-null one is saved
     * first, then wrapped.
     */
    public void setSession(Context context, LiveConnectSession session) {
        if (session != null) {
            saveSession(context, session);
            connectClient = new LiveConnectClient(session);
        }
        else {
            connectClient = null;
            if (authClient != null) {
                authClient.clearRefreshTokenFromPreferences();
            }
        }
    }

    /**
     * Keys must match those read in restoreSession, and the expiry is stored as epoch
     * milliseconds. commit writes synchronously.
     */
    public void saveSession(Context context, LiveConnectSession session) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.microsoft.live", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = preferences.edit();
        
        editor.putString("accessToken",session.getAccessToken());
        editor.putString("tokenType",session.getTokenType());
        editor.putString("authenticationToken",session.getAuthenticationToken());
        editor.putLong("expiresIn",session.getExpiresIn().getTime());
        editor.putString("refreshToken",session.getRefreshToken());
        editor.putStringSet("scopeString",session.getScopes());
        
        editor.commit();
    }

    /**
     * Copies each stored field into the session. A missing expiry defaults to the current time and
     * missing scopes to an empty set, and refresh is then called on the session.
     */
    public void restoreSession(Context context, LiveConnectSession session) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.microsoft.live", Context.MODE_PRIVATE);

        session.setAccessToken(preferences.getString("accessToken", null));
        session.setTokenType(preferences.getString("tokenType", null));
        session.setAuthenticationToken(preferences.getString("authenticationToken", null));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(preferences.getLong("expiresIn", System.currentTimeMillis()));
        session.setExpiresIn(cal.getTime());
        session.setRefreshToken(preferences.getString("refreshToken", null));
        session.setScopes(preferences.getStringSet("scopeString", new HashSet<String>()));
        session.refresh();
    }

    /**
     * True only for a non-empty string stored under the key refresh_token.
     */
    public static boolean hasRefreshToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "com.microsoft.live", Context.MODE_PRIVATE);
        String token = preferences.getString("refresh_token", null);
        return token != null && token.length() > 0;
    }

    /**
     * Does nothing when no auth client exists, so initialize or getConnectClient has to run first.
     */
    public void signIn(Activity activity, LiveAuthListener listener) {
        if (authClient != null) {
            authClient.login(activity, Arrays.asList(SCOPES), listener);
        }
    }

    /**
     * Logs out through the auth client when one exists, then clears both clients, so the next
     * getConnectClient rebuilds them from preferences.
     */
    public void signOut(LiveAuthListener listener) {
        if (authClient != null) {
            authClient.logout(listener);
            authClient = null;
        }
        connectClient = null;
    }
}
