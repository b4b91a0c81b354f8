// Stand-in for the Live SDK for Android (com.microsoft.live, not served by Maven): a failed REST call.
package com.microsoft.live;

public class LiveOperationException extends Exception {
    public LiveOperationException(String message) {
        super(message);
    }

    public LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
