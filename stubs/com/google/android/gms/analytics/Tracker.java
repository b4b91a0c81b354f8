// Stands in for Google Analytics' Tracker (com.google.android.gms.analytics, not served): hits are
// dropped, nothing is sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> params) {
    }
}
