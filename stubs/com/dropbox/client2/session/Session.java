// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served by Maven): the session DropboxAPI is bound to.
package com.dropbox.client2.session;

public interface Session {
    boolean isLinked();

    String getOAuth2AccessToken();

    AccessTokenPair getAccessTokenPair();
}
