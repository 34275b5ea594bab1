/*
 * Handles the Decline action of an incoming-call notification. It ends the call locally right
 * away, then posts the decline token to the panel server on a background thread. `goAsync` keeps
 * the broadcast alive until the request finishes or fails.
 */
package com.jalrotor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!CallNotifier.ACTION_DECLINE.equals(intent.getAction())) return;

        String requestId = intent.getStringExtra(CallNotifier.EXTRA_REQUEST);
        String token = intent.getStringExtra(CallNotifier.EXTRA_TOKEN);
        // Ending locally comes before the token check and any network work, so the ringing and the
        // alert stop even when there is no token or no connection.
        CallNotifier.end(context, requestId);
        if (token == null || token.isEmpty()) return;

        // `goAsync` keeps the broadcast from finishing when `onReceive` returns. The `finally`
        // block must always call `finish`, and errors from the request are dropped.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                decline(token);
            } catch (Exception ignored) {
            } finally {
                result.finish();
            }
        }).start();
    }

    /**
     * Sends a POST whose JSON body is `{"token": …}`, with 8 second connect and read timeouts.
     * Reading the response code forces the request to complete. The code itself is discarded, and
     * the connection is always disconnected.
     */
    static void decline(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                CallNotifier.PANEL + "/api/consult_sessions/quick-request/app-decline/"
        ).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");

        byte[] body = new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
