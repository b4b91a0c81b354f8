// Stand-in for Google Play services (com.google.android.gms, not served here): Play services status codes.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
