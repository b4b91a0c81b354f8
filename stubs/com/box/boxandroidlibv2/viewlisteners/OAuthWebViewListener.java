// Stand-in for the Box Android library (com.box.boxandroidlibv2, not served by Maven): hears the sign-in web view.
package com.box.boxandroidlibv2.viewlisteners;

import android.net.http.SslError;

import com.box.boxjavalibv2.authorization.IAuthFlowListener;

public abstract class OAuthWebViewListener implements IAuthFlowListener {
    public abstract void onError(int errorCode, String description, String failingUrl);

    public abstract void onSslError(SslError error, boolean canceled);
}
