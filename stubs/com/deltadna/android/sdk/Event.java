/*
 * Replacement for the DeltaDNA SDK's event: a name and its parameters.
 */
package com.deltadna.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    final String name;
    final JSONObject params = new JSONObject();

    public Event(String name) {
        this.name = name;
    }

    public Event putParam(String key, Object value) throws JSONException {
        params.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + params;
    }
}
