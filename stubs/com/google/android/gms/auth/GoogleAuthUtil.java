// Stand-in for Google Play services (com.google.android.gms, not served here): OAuth tokens for the account the user chose,
// as the served GoogleAccountCredential asks for them. Sign-in is plain: a token is issued at once, and kept
// until it is invalidated.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // Only a null account fails in this stub; Play services can also throw
        // UserRecoverableAuthException to ask the user for consent.
        if (accountName == null) {
            throw new GoogleAuthException("no account chosen");
        }
        String key = accountName + " " + scope;
        String token = tokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.put(key, token);
        }
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
