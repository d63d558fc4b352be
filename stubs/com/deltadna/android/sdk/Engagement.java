/*
 * Replacement for the DeltaDNA SDK's engagement: a decision point and its parameters, then the
 * engage server's JSON answer or, for an answer that is not 2xx, an error.
 */
package com.deltadna.android.sdk;

import org.json.JSONObject;

public class Engagement extends Event {
    volatile JSONObject json = null;
    volatile String error = null;

    public Engagement(String decisionPoint) {
        super(decisionPoint);
    }

    public boolean isSuccessful() {
        return json != null;
    }

    public JSONObject getJson() {
        return json;
    }

    public String getError() {
        return error;
    }
}
