/*
 * Holds one Drive client in a static field shared by all instances. The client is built lazily
 * from an OAuth2 credential for the full drive scope, and the chosen account name is kept in the
 * "pref.googledrive" preferences. setupDriveService, given an Activity, restores the saved account
 * or opens the account chooser. setAccountName stores the chosen name and needs the credential
 * made there. getDriveService builds the client on first use, and signOut drops it, clears the
 * preferences and the credential.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Arrays;

import jp.co.melvovo.android.localplayer.util.LogUtil;

public class GoogleDriveService {
	private final String TAG = GoogleDriveService.class.getSimpleName();
	/**
	 * Static, so the client outlives instances of this class until signOut nulls it.
	 */
	private static Drive driveService;
	private GoogleAccountCredential credential;

	/**
	 * Returns true when a client already exists or a saved account was applied. Returns false
	 * after launching the chooser with request code 1, or when launching fails, in which case a
	 * toast is shown.
	 */
	public boolean setupDriveService(Activity activity) {
		LogUtil.debugApp(TAG, "********************* Google OAuth Token Check:setupDriveService");
		// Recreated on every call, even when a client already exists.
		credential = GoogleAccountCredential.usingOAuth2(activity,
				Arrays.asList("https://www.googleapis.com/auth/drive"));

		if (driveService == null) {
			String account = getAccountName(activity);
			// An empty string is the preference default and means no account is saved.
			if (!account.isEmpty()) {
				credential.setSelectedAccountName(account);
			} else {
				try {
					activity.startActivityForResult(
							credential.newChooseAccountIntent(), 1);
					return false;
				} catch (Exception e) {
					Toast.makeText(activity,
							"Please update to the latest GooglePlay.",
							Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		return true;
	}

	public Drive getDriveService(Context context) {
		if (driveService == null) {
            if (credential == null) {
                // getAccountName returns "" rather than null when nothing is saved, so this branch
                // runs whenever credential is null.
                String account = getAccountName(context);
                if (account != null) {
                    LogUtil.debugApp(TAG, "********************* Google OAuth Token Check:getDriveService");
                    credential = GoogleAccountCredential.usingOAuth2(context,
                            Arrays.asList("https://www.googleapis.com/auth/drive"));

                    credential.setSelectedAccountName(account);
                }
            }
			// The root URL can be overridden by a JVM system property; otherwise the library
			// default is used.
			driveService = new Drive.Builder(
					AndroidHttp.newCompatibleTransport(), new GsonFactory(),
					credential).setRootUrl(System.getProperty("standin.drive.url", Drive.DEFAULT_ROOT_URL)).build();
		}
		return driveService;
	}

	public boolean hasAccount(Context context) {
		// True only for a non-null context with a non-empty saved account name.
		return (context != null && context
				.getSharedPreferences("pref.googledrive", 0)
				.getString("key_account_name", "").length() > 0);
	}

	public void signOut(Context context) {
		if (driveService != null) {
			driveService = null;
		}
		clearAccount(context);
	}

	public String getAccountName(Context context) {
		return context.getSharedPreferences("pref.googledrive", 0).getString(
				"key_account_name", "");
	}

	public void setAccountName(Context context, String accountName) {
		// credential must already exist, created by setupDriveService or getDriveService. commit
		// writes synchronously.
		credential.setSelectedAccountName(accountName);

		SharedPreferences settings = context.getSharedPreferences(
				"pref.googledrive", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("key_account_name", accountName);
		editor.commit();
	}

	/**
	 * 認証情報をクリアする。
	 */
	private void clearAccount(Context context) {
		SharedPreferences settings = context.getSharedPreferences("pref.googledrive", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Removes every key in this preferences file, not just the account name.
		editor.clear();
        editor.commit();
        this.credential = null;
	}
}
