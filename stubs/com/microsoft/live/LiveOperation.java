// Stand-in for the Live SDK for Android (com.microsoft.live, not served by Maven): a finished REST call and its JSON result.
package com.microsoft.live;

import org.json.JSONObject;

public class LiveOperation {
    private final JSONObject result;

    LiveOperation(JSONObject result) {
        this.result = result;
    }

    public JSONObject getResult() {
        return result;
    }
}
