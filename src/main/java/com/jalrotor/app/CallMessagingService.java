/*
 * Receives Firebase Cloud Messaging data messages and passes them to `CallNotifier` only when
 * their `user_id` equals the stored current user. The message type chooses between showing a call,
 * ending one and showing an acceptance, and refreshed tokens are stored.
 */
package com.jalrotor.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CallMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String current = CallNotifier.currentUser(this);
        String target = data.get("user_id");
        // An empty stored user means no one is signed in, so every message is dropped. A missing
        // or different target is dropped as well.
        if (current.isEmpty() || !current.equals(target)) return;
        String type = data.get("type");

        if ("call".equals(type)) {
            // The send time is passed on so calls delivered late can be dropped as stale. Unknown
            // types fall through and are ignored.
            CallNotifier.showIncoming(this, data, remoteMessage.getSentTime());
        } else if ("call_end".equals(type)) {
            CallNotifier.end(this, data.get("request_id"));
        } else if ("call_accepted".equals(type)) {
            CallNotifier.showAccepted(this, data);
        }
    }

    @Override
    public void onNewToken(String token) {
        CallNotifier.setToken(this, token);
    }
}
