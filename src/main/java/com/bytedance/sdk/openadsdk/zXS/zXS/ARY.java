/*
 * Passes the JSON to VM when one is set, then stores event_ts, so event_ts overwrites any value VM
 * wrote.
 */
package com.bytedance.sdk.openadsdk.zXS.zXS;

import org.json.JSONException;
import org.json.JSONObject;

public class ARY implements zXS {

    public zXS VM;

    @Override
    public void VM(JSONObject json, long timestamp) throws JSONException {
        if (VM != null) {
            VM.VM(json, timestamp);
        }
        // A zero or negative timestamp falls back to the current time in milliseconds.
        if (timestamp <= 0) {
            timestamp = System.currentTimeMillis();
        }
        json.put("event_ts", timestamp);
    }

}
