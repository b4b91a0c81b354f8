// Stand-in for the Live SDK for Android (com.microsoft.live, not served by Maven): hears how a sign-in ended.
package com.microsoft.live;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
