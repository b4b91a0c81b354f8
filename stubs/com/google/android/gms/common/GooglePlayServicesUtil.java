// Stand-in for Google Play services (com.google.android.gms, not served here): the stand-ins are always there, so Play
// services are available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A dialog telling of the error; none for SUCCESS. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // A bare alert naming the code, unlike Play services' dialog, which offers the fix.
        return errorCode == ConnectionResult.SUCCESS ? null
                : new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
