// Stand-in for the Live SDK for Android (com.microsoft.live, not served by Maven): hears a download; called on the main thread.
package com.microsoft.live;

public interface LiveDownloadOperationListener {
    void onDownloadCompleted(LiveDownloadOperation operation);

    void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);

    void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation);
}
