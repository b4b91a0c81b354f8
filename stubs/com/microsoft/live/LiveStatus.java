// Stand-in for the Live SDK for Android (com.microsoft.live, not served by Maven): the state a sign-in ends in.
package com.microsoft.live;

public enum LiveStatus {
    UNKNOWN, CONNECTED, NOT_CONNECTED
}
