// Stand-in for the Dropbox Android SDK 1.x (com.dropbox.client2, not served by Maven): any failed API call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
