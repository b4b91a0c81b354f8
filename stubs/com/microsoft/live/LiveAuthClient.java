// Stand-in for the Live SDK for Android (com.microsoft.live, not served by Maven): signs in. Sign-in is plain and succeeds at
// once (no login dialog); a sign-in with wl.offline_access keeps its refresh token in the
// "com.microsoft.live" preferences under "refresh_token", and initialize restores the session from it.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.UUID;

public class LiveAuthClient {
    private final Context applicationContext;
    private final String clientId;
    private final LiveConnectSession session = new LiveConnectSession(this);

    public LiveAuthClient(Context context, String clientId) {
        this.applicationContext = context.getApplicationContext();
        this.clientId = clientId;
    }

    /** CONNECTED with the session when a refresh token is stored, UNKNOWN (and no session) otherwise. */
    public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
        // No server is asked, so onAuthError is never called; the SDK refreshes the stored token
        // over the network and can fail.
        String refreshToken = getSharedPreferences().getString("refresh_token", null);
        if (refreshToken == null) {
            if (listener != null) {
                listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
            }
            return;
        }
        session.setRefreshToken(refreshToken);
        session.setScopes(scopes);
        refresh();
        if (listener != null) {
            listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
        }
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        session.setScopes(scopes);
        // The activity is unused, and the refresh token is made locally from the client id and a
        // random UUID.
        session.setRefreshToken(clientId + "-" + UUID.randomUUID());
        refresh();
        if (session.getScopes().contains("wl.offline_access")) {
            getSharedPreferences().edit().putString("refresh_token", session.getRefreshToken()).commit();
        }
        if (listener != null) {
            listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
        }
    }

    public void logout(LiveAuthListener listener) {
        session.setAccessToken(null);
        session.setAuthenticationToken(null);
        session.setRefreshToken(null);
        session.setScopes(null);
        session.setTokenType(null);
        clearRefreshTokenFromPreferences();
        if (listener != null) {
            listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
        }
    }

    public LiveConnectSession getSession() {
        return session;
    }

    /** Issues a new access token, valid for an hour, for the session's refresh token. */
    boolean refresh() {
        if (session.getRefreshToken() == null || session.getRefreshToken().isEmpty()) {
            return false;
        }
        // The access token is a random UUID made locally, not fetched from the Live token service.
        session.setAccessToken(UUID.randomUUID().toString());
        session.setTokenType("bearer");
        Calendar expires = Calendar.getInstance();
        expires.add(Calendar.SECOND, 3600);
        session.setExpiresIn(expires.getTime());
        return true;
    }

    /** Forgets the stored refresh token; the app calls it when it drops its session. */
    public boolean clearRefreshTokenFromPreferences() {
        return getSharedPreferences().edit().remove("refresh_token").commit();
    }

    private SharedPreferences getSharedPreferences() {
        return applicationContext.getSharedPreferences("com.microsoft.live", Context.MODE_PRIVATE);
    }
}
