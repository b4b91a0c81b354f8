// Stand-in for Google Play services (com.google.android.gms, not served here): shows a Play services error dialog.
package com.google.android.gms.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog;

    public static ErrorDialogFragment newInstance(Dialog dialog) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.dialog = dialog;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return dialog;
    }
}
