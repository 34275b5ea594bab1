/*
 * Capacitor plugin exposed to the web layer as "MinutCall", turning JavaScript calls into native
 * actions that each settle the PluginCall. register fetches the Firebase Messaging token and, only
 * on success, stores the user id and token through CallNotifier. saveFile unpacks a base64 data
 * URL and passes the bytes to Downloads. Setup methods either report AppSetupHelper state or,
 * through runWithActivity, run an AppSetupHelper action on the UI thread. stopRinging tears down
 * an active ring: the ring service, every notification, then the incoming-call screen.
 */
package com.jalrotor.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "MinutCall")
public class MinutCallPlugin extends Plugin {

    @PluginMethod
    public void register(PluginCall call) {
        String uid = call.getString("userId", "");
        // The null check plus trim means a missing, null or whitespace-only userId is rejected
        // before any token request is made.
        if (uid == null) {
            uid = "";
        }
        uid = uid.trim();
        if (uid.isEmpty()) {
            call.reject("userId required");
            return;
        }
        final String userId = uid;

        // The listener runs later, so the call settles asynchronously; on failure neither user nor
        // token is written, leaving any stored values as they were.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                CallNotifier.setUser(getContext(), userId);
                CallNotifier.setToken(getContext(), task.getResult());
                JSObject ret = new JSObject();
                ret.put("token", task.getResult());
                call.resolve(ret);
            } else {
                call.reject("FCM token unavailable (Google Play services?)");
            }
        });
    }

    @PluginMethod
    public void setTheme(PluginCall call) {
        // Boolean.TRUE.equals turns a null result into false instead of throwing on unboxing.
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        // The theme is applied only when the host is MainActivity, but the call resolves either
        // way.
        if (getActivity() instanceof MainActivity) {
            getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).applySiteTheme(dark));
        }
        call.resolve();
    }

    @PluginMethod
    public void saveFile(PluginCall call) {
        String name = call.getString("name", "file");
        String data = call.getString("data", "");
        if (data == null) {
            data = "";
        }
        // For "data:image/png;base64,AAAA" semi is 14 and comma is 21, so the mime below becomes
        // "image/png" and "AAAA" is decoded.
        int comma = data.indexOf(',');
        int semi = data.indexOf(';');
        if (!data.startsWith("data:") || comma < 0) {
            call.reject("bad data");
            return;
        }
        // The limit applies to the encoded string length, so the decoded bytes are about three
        // quarters of it.
        if (data.length() > 50_000_000) {
            call.reject("file too large");
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            call.reject("activity unavailable");
            return;
        }
        String mime = "application/octet-stream";
        // semi > 5 requires a non-empty type before ';', and semi < comma ignores a ';' inside the
        // payload; otherwise the generic type stays.
        if (semi > 5 && semi < comma) {
            mime = data.substring(5, semi);
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // turns into a "save failed" rejection.
            byte[] bytes = Base64.decode(data.substring(comma + 1), Base64.DEFAULT);
            Downloads.save(activity, name, mime, bytes);
            call.resolve();
        } catch (Exception e) {
            call.reject("save failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void clearUser(PluginCall call) {
        CallNotifier.clearSession(getContext());
        call.resolve();
    }

    @PluginMethod
    public void stopRinging(PluginCall call) {
        Context context = getContext();
        // Stopping the service comes before cancelling notifications and finishing the screen.
        CallRingService.stopAll(context);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) {
            // cancelAll removes every notification this app posted, not only the ringing one.
            nm.cancelAll();
        }
        IncomingCallActivity.finishCurrent();
        call.resolve();
    }

    @PluginMethod
    public void getSetupStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("notifications", AppSetupHelper.notificationsReady(getContext()));
        ret.put("fullScreenIntent", AppSetupHelper.fullScreenIntentReady(getContext()));
        ret.put("batteryUnrestricted", AppSetupHelper.batteryUnrestricted(getContext()));
        ret.put("microphone", AppSetupHelper.microphoneReady(getContext()));
        ret.put("setupDone", AppSetupHelper.setupDone(getContext()));
        ret.put("manufacturer", AppSetupHelper.manufacturer());
        ret.put("needsAutostart", AppSetupHelper.needsAutostart());
        ret.put("needsAppPermissions", AppSetupHelper.needsAppPermissions());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        runWithActivity(call, AppSetupHelper::requestNotifications);
    }

    @PluginMethod
    public void requestMicrophone(PluginCall call) {
        runWithActivity(call, AppSetupHelper::requestMicrophone);
    }

    @PluginMethod
    public void openFullScreenIntentSettings(PluginCall call) {
        runWithActivity(call, AppSetupHelper::openFullScreenIntentSettings);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        runWithActivity(call, AppSetupHelper::requestIgnoreBatteryOptimizations);
    }

    @PluginMethod
    public void openAutostartSettings(PluginCall call) {
        runWithActivity(call, AppSetupHelper::openAutostartSettings);
    }

    @PluginMethod
    public void openAppPermissions(PluginCall call) {
        runWithActivity(call, AppSetupHelper::openAppPermissions);
    }

    @PluginMethod
    public void openAppDetails(PluginCall call) {
        runWithActivity(call, AppSetupHelper::openAppDetails);
    }

    @PluginMethod
    public void setSetupDone(PluginCall call) {
        // A missing "done" argument counts as true.
        AppSetupHelper.setSetupDone(getContext(), call.getBoolean("done", true));
        resolveOk(call);
    }

    private void resolveOk(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /**
     * A lambda target that lets each setup action receive the live Activity.
     */
    private interface ActivityAction {
        void run(Activity activity);
    }

    /**
     * The activity is checked on the calling thread, but the action runs later on the UI thread.
     * The call resolves only after the action returns. A RuntimeException from the action becomes
     * a rejection instead of escaping on the UI thread.
     */
    private void runWithActivity(PluginCall call, ActivityAction action) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            call.reject("activity unavailable");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                action.run(activity);
                resolveOk(call);
            } catch (RuntimeException e) {
                call.reject("settings unavailable", e);
            }
        });
    }
}
