// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served by Maven): the app's session. Sign-in is
// plain and succeeds at once; the caller's own steps (authenticationSuccessful, finishAuthentication, storing the
// token, restoring it with setOAuth2AccessToken) run on the token made here.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {
    private final AppKeyPair appKeyPair;
    private String oauth2AccessToken;
    private AccessTokenPair accessTokenPair;
    /** The token of a sign-in started and not yet finished. */
    private String pendingToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    /** Signs in at once: there is no Dropbox app or page to send the user to. */
    public void startOAuth2Authentication(Context context) {
        // The token is the app key joined to a random UUID, made locally, where the SDK gets it
        // from Dropbox after the user approves.
        pendingToken = appKeyPair.key + "-" + UUID.randomUUID();
    }

    public boolean authenticationSuccessful() {
        return pendingToken != null;
    }

    /** Takes the token of the finished sign-in into the session and returns the user id. */
    public String finishAuthentication() throws IllegalStateException {
        if (pendingToken == null) {
            throw new IllegalStateException("no sign-in to finish");
        }
        setOAuth2AccessToken(pendingToken);
        pendingToken = null;
        // The user id comes from the token's hash, not from Dropbox.
        return Integer.toString(oauth2AccessToken.hashCode() & 0x7fffffff);
    }

    @Override
    public boolean isLinked() {
        return oauth2AccessToken != null || accessTokenPair != null;
    }

    public void unlink() {
        oauth2AccessToken = null;
        accessTokenPair = null;
    }

    @Override
    public String getOAuth2AccessToken() {
        return oauth2AccessToken;
    }

    @Override
    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public void setOAuth2AccessToken(String token) {
        oauth2AccessToken = token;
        accessTokenPair = null;
    }

    public void setAccessTokenPair(AccessTokenPair pair) {
        accessTokenPair = pair;
        oauth2AccessToken = null;
    }
}
