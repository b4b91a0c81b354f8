// Stand-in for the Live SDK for Android (com.microsoft.live, not served by Maven): a download in progress, handed to its listener.
package com.microsoft.live;

public class LiveDownloadOperation {
    LiveDownloadOperation() {
    }
}
