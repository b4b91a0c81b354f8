// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served by Maven): an OAuth 1 access token.
package com.dropbox.client2.session;

public final class AccessTokenPair {
    public final String key;
    public final String secret;

    public AccessTokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
