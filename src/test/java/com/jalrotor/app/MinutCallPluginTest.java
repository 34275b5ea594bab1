/*
 * Exercises the app's plugin methods under Robolectric by calling them by name, through AppHost,
 * against a freshly launched MainActivity. Each test checks the JSON answer and the side effect
 * that follows: the stored user and push token, posted notifications being cleared, the
 * setup-status flags, and the settings screens or permission requests that get started. The call
 * helper only forwards to AppHost, so every method receives a JSON options object.
 */
package com.jalrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MinutCallPluginTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Runs before each test, so each test works on its own newly launched activity.
        activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The tests read three shapes of answer: a success flag, a data object, or an error object
     * with a message.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        return AppHost.call(activity, method, options);
    }

    @Test
    public void registerStoresUserAndTokenOrRejectsBlankUser() throws Exception {
        // A whitespace-only id counts as blank, so the call answers with an error and no user is
        // stored.
        JSONObject blank = call("register", new JSONObject().put("userId", "  "));
        assertEquals("userId required", blank.getJSONObject("error").getString("message"));
        assertEquals("", CallNotifier.currentUser(activity));

        JSONObject answer = call("register", new JSONObject().put("userId", "42"));
        // The stub messaging client makes its token once and then reuses it, so this is the same
        // token that register received.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, answer.getJSONObject("data").getString("token"));
        assertEquals("42", CallNotifier.currentUser(activity));
        assertEquals(token, CallNotifier.prefs(activity).getString("fcm_token", ""));
    }

    @Test
    public void clearUserEndsTheSession() throws Exception {
        CallNotifier.setUser(activity, "42");
        assertTrue(call("clearUser", new JSONObject()).getBoolean("success"));
        assertEquals("", CallNotifier.currentUser(activity));
    }

    @Test
    public void stopRingingRemovesEveryNotification() throws Exception {
        // The notification permission is granted first so that showAccepted is able to post.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Map<String, String> accepted = new HashMap<>();
        accepted.put("consultation_id", "77");
        CallNotifier.showAccepted(activity, accepted);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertTrue(call("stopRinging", new JSONObject()).getBoolean("success"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void setupStatusFollowsPermissionsAndFlag() throws Exception {
        JSONObject before = call("getSetupStatus", new JSONObject()).getJSONObject("data");
        // With no permissions granted and no flag stored, all eight keys are present and
        // notifications, microphone and setupDone all start false.
        assertEquals(8, before.length());
        assertFalse(before.getBoolean("notifications") || before.getBoolean("microphone") || before.getBoolean("setupDone"));
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        // The granted permissions and the stored done flag are what the next status call reports.
        assertTrue(call("setSetupDone", new JSONObject().put("done", true)).getJSONObject("data").getBoolean("ok"));
        JSONObject after = call("getSetupStatus", new JSONObject()).getJSONObject("data");
        assertTrue(after.getBoolean("notifications") && after.getBoolean("microphone") && after.getBoolean("setupDone"));
    }

    @Test
    public void setupActionsOpenTheirScreenOrAppDetails() throws Exception {
        assertTrue(call("openAppDetails", new JSONObject()).getJSONObject("data").getBoolean("ok"));
        assertAppDetailsOpened();
        // Under Robolectric this call also ends with the app-details screen being started.
        call("openAutostartSettings", new JSONObject());
        assertAppDetailsOpened();

        call("requestMicrophone", new JSONObject());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Returning a denied microphone result to the activity makes it open app details, where
        // access can be granted by hand.
        activity.onRequestPermissionsResult(4202, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertAppDetailsOpened();
    }

    /**
     * Each check takes the next started intent, so every check needs a new launch before it or it
     * fails.
     */
    private void assertAppDetailsOpened() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The details screen is addressed by a package URI naming this app.
        assertEquals("package:com.jalrotor.app", started.getDataString());
    }
}
