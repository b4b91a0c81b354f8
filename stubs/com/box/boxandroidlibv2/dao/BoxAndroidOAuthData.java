// Stand-in for the Box Android library (com.box.boxandroidlibv2, not served by Maven): the tokens of a sign-in.
package com.box.boxandroidlibv2.dao;

import com.box.boxjavalibv2.dao.BoxOAuthToken;

public class BoxAndroidOAuthData extends BoxOAuthToken {
    public BoxAndroidOAuthData() {
    }

    public BoxAndroidOAuthData(BoxOAuthToken token) {
        super(token);
    }
}
