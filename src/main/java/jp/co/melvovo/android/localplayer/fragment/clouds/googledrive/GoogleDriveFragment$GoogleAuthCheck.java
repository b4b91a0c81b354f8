package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

/**
 * Event posted from a background listing to carry a recoverable auth failure to the fragment.
 */
public class GoogleDriveFragment$GoogleAuthCheck {

    UserRecoverableAuthIOException authException;

    public GoogleDriveFragment$GoogleAuthCheck(UserRecoverableAuthIOException authException) {
        this.authException = authException;
    }
}
