/*
 * Stand-in for the push client's message: getData() gives the string extras, getSentTime() the
 * long extra "google.sent_time" (0 when absent).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof String) data.put(key, extras.getString(key));
        }
        return data;
    }

    public long getSentTime() {
        return extras.getLong("google.sent_time", 0L);
    }
}
