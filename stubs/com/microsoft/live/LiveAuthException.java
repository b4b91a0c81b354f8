// Stand-in for the Live SDK for Android (com.microsoft.live, not served by Maven): a failed sign-in.
package com.microsoft.live;

public class LiveAuthException extends RuntimeException {
    public LiveAuthException(String message) {
        super(message);
    }
}
