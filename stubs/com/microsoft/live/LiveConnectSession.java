// Stand-in for the Live SDK for Android (com.microsoft.live, not served by Maven): the tokens of a sign-in. The setters and
// refresh() are public because the app restores a saved session with them.
package com.microsoft.live;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LiveConnectSession {
    private final LiveAuthClient creator;
    private String accessToken;
    private String authenticationToken;
    private Date expiresIn;
    private String refreshToken;
    private Set<String> scopes = Collections.emptySet();
    private String tokenType;

    LiveConnectSession(LiveAuthClient creator) {
        this.creator = creator;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    public Date getExpiresIn() {
        return expiresIn == null ? null : new Date(expiresIn.getTime());
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public void setExpiresIn(Date expiresIn) {
        this.expiresIn = new Date(expiresIn.getTime());
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setScopes(Iterable<String> scopes) {
        Set<String> copy = new HashSet<String>();
        if (scopes != null) {
            for (String scope : scopes) {
                copy.add(scope);
            }
        }
        this.scopes = Collections.unmodifiableSet(copy);
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    /** A new access token for the refresh token; false when there is none. */
    public boolean refresh() {
        // No server is asked: this gets a local random token, so it never fails while a refresh
        // token is set.
        return creator.refresh();
    }
}
