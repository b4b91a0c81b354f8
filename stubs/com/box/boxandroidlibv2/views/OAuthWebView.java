// Stand-in for the Box Android library (com.box.boxandroidlibv2, not served by Maven): the Box sign-in web view.
// Sign-in is plain and succeeds at once: no Box page is loaded; the tokens are made here and handed on as the
// OAUTH_CREATED event, on the main thread.
package com.box.boxandroidlibv2.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.box.boxjavalibv2.BoxClient;
import com.box.boxjavalibv2.authorization.IAuthFlowListener;
import com.box.boxjavalibv2.authorization.IAuthFlowUI;
import com.box.boxjavalibv2.authorization.OAuthDataMessage;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.events.OAuthEvent;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.box.boxjavalibv2.jsonparsing.BoxResourceHub;
import com.box.boxjavalibv2.jsonparsing.IBoxResourceHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OAuthWebView extends WebView implements IAuthFlowUI {
    private final List<IAuthFlowListener> listeners = new ArrayList<IAuthFlowListener>();
    private BoxClient client;

    public OAuthWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No redirect page is ever shown here. */
    public void setAllowShowingRedirectPage(boolean allow) {
    }

    @Override
    public void initializeAuthFlow(Object activity, String clientId, String clientSecret) {
        initializeAuthFlow(activity, clientId, clientSecret, null, null);
    }

    @Override
    public void initializeAuthFlow(Object activity, String clientId, String clientSecret, String redirectUrl) {
        initializeAuthFlow(activity, clientId, clientSecret, redirectUrl, null);
    }

    @Override
    public void initializeAuthFlow(Object activity, String clientId, String clientSecret, String redirectUrl,
                                   BoxClient client) {
        // Only the client is kept. The activity, client id, secret and redirect URL are ignored,
        // whereas the library's view uses them to build and load the Box authorization page.
        this.client = client;
    }

    @Override
    public void addAuthFlowListener(IAuthFlowListener listener) {
        listeners.add(listener);
    }

    @Override
    public void authenticate(IAuthFlowListener listener) {
        addAuthFlowListener(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(BoxOAuthToken.FIELD_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
                map.put(BoxOAuthToken.FIELD_REFRESH_TOKEN, UUID.randomUUID().toString().replace("-", ""));
                map.put(BoxOAuthToken.FIELD_TOKEN_TYPE, "bearer");
                map.put(BoxOAuthToken.FIELD_EXPIRES_IN, 3600);
                IBoxResourceHub hub = client != null ? client.getResourceHub() : new BoxResourceHub();
                try {
                    OAuthDataMessage message = new OAuthDataMessage(new BoxOAuthToken(map),
                            client != null ? client.getJSONParser() : new BoxJSONParser(hub), hub);
                    for (IAuthFlowListener l : listeners) {
                        l.onAuthFlowEvent(OAuthEvent.OAUTH_CREATED, message);
                    }
                } catch (Exception e) {
                    for (IAuthFlowListener l : listeners) {
                        l.onAuthFlowException(e);
                    }
                }
            }
        });
    }
}
