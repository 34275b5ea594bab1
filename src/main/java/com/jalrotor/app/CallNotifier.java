/*
 * Builds, shows and cancels incoming-call notifications, and keeps the signed-in user id and
 * messaging token in a private preferences file. `showIncoming` checks the call's age and the
 * permission, then starts `CallRingService` in the foreground. If that fails, `showFallback` posts
 * a notification that rings by itself. Every call gets a notification id derived from its request
 * id, and `end`, `showAccepted` and the pending intents all rely on that id. `clearSession` stops
 * everything on sign-out.
 */
package com.jalrotor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

import java.util.Map;

public final class CallNotifier {
    /**
     * Base URL of the panel server, read from a system property with a built-in default.
     * `CallActionReceiver` appends its API path to it.
     */
    public static final String PANEL = System.getProperty("jalrotor.panel", "https://panel.example");
    /**
     * A channel's sound and vibration cannot be changed after it is created, so different ringing
     * behaviour needs a different channel id.
     */
    public static final String CHANNEL = "incoming_calls_v4";
    private static final String ACCEPT_CHANNEL = "incoming_calls_v3";
    public static final String SERVICE_CHANNEL = "incoming_calls_v5";
    /**
     * Used three ways: as the notification timeout, as the age limit for incoming calls, and by
     * the ring service start intent.
     */
    public static final long RING_MS = 45000;
    public static final String ACTION_ANSWER = "com.jalrotor.app.ANSWER_CALL";
    public static final String ACTION_DECLINE = "com.jalrotor.app.DECLINE_CALL";
    public static final String ACTION_JOIN = "com.jalrotor.app.JOIN_CALL";
    public static final String EXTRA_REQUEST = "request_id";
    public static final String EXTRA_TOKEN = "decline_token";
    public static final String EXTRA_CALLER = "caller";
    public static final String EXTRA_DETAIL = "detail";
    public static final String EXTRA_CONSULTATION = "consultation_id";

    private static final String PREFS = "jalrotor_call";

    private CallNotifier() {}

    /**
     * One private file holds the user id, the messaging token and the setup flag from
     * `AppSetupHelper`.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String currentUser(Context context) {
        return prefs(context).getString("user_id", "");
    }

    public static void setUser(Context context, String userId) {
        prefs(context).edit().putString("user_id", userId == null ? "" : userId).apply();
    }

    /**
     * A null token is stored as an empty string.
     */
    public static void setToken(Context context, String token) {
        prefs(context).edit().putString("fcm_token", token == null ? "" : token).apply();
    }

    /**
     * The user is cleared first, so messages that arrive during teardown fail the user check in
     * `CallMessagingService`. After that, ringing stops, every notification from this app is
     * cancelled, and any open call screen is finished.
     */
    public static void clearSession(Context context) {
        setUser(context, "");
        CallRingService.stopAll(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancelAll();
        IncomingCallActivity.finishCurrent();
    }

    /**
     * Numeric ids map to 7000 plus the last six digits. For example, "1234567" gives 1234567 %
     * 1000000 = 234567, which becomes 241567, and "-5" gives 6995. Ids that differ by a multiple
     * of one million collide.
     */
    static int notificationId(String requestId) {
        try {
            return 7000 + (int) (Long.parseLong(requestId) % 1_000_000L);
        } catch (Exception ignored) {
            // Non-numeric and null ids land here. A null becomes the text "null" before hashing,
            // and `Math.abs` of the remainder keeps the offset between 0 and 999999.
            return 7000 + Math.abs(String.valueOf(requestId).hashCode() % 1_000_000);
        }
    }

    static Uri ringtone() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * Creates each channel only when it is absent, so settings the user has changed on an existing
     * channel are kept. Does nothing below API 26.
     */
    static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;

        if (manager.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL,
                    "تماس‌های ورودی",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("زنگ تماس سریع مینت ورک");
            channel.setSound(ringtone(), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            channel.enableVibration(true);
            // The pattern waits 0 ms, vibrates for 1000 ms and pauses for 1000 ms.
            channel.setVibrationPattern(new long[] {0, 1000, 1000});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }

        // This channel is silent and does not vibrate. Notifications built with `systemRingtone`
        // true post here.
        if (manager.getNotificationChannel(SERVICE_CHANNEL) == null) {
            NotificationChannel service = new NotificationChannel(
                    SERVICE_CHANNEL,
                    "تماس‌های ورودی فعال",
                    NotificationManager.IMPORTANCE_HIGH
            );
            service.setDescription("تماس ورودی؛ زنگ توسط سرویس تماس پخش می‌شود");
            service.setSound(null, null);
            service.enableVibration(false);
            service.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(service);
        }
    }

    /**
     * `CLEAR_TOP` brings an existing `MainActivity` forward and removes any activities above it.
     */
    static Intent answerIntent(Context context, String requestId) {
        return new Intent(context, MainActivity.class)
                .setAction(ACTION_ANSWER)
                .putExtra(EXTRA_REQUEST, requestId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Explicit broadcast to `CallActionReceiver`. The token may be null, and the receiver then
     * skips the server call.
     */
    static Intent declineIntent(Context context, String requestId, String token) {
        return new Intent(context, CallActionReceiver.class)
                .setAction(ACTION_DECLINE)
                .putExtra(EXTRA_REQUEST, requestId)
                .putExtra(EXTRA_TOKEN, token);
    }

    /**
     * Shared builder: the notification is ongoing so it cannot be swiped away, it opens the
     * full-screen activity when tapped, and it cancels itself after `RING_MS`. When the ringing
     * channel is used, builder sound and vibration apply only below API 26, because from API 26 on
     * the channel settings take precedence.
     */
    private static NotificationCompat.Builder base(
            Context context,
            String channel,
            String caller,
            String detail,
            PendingIntent fullScreenIntent,
            boolean systemRingtone
    ) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("تماس ورودی — مینت ورک")
                .setContentText(caller + " · " + detail)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(fullScreenIntent)
                .setFullScreenIntent(fullScreenIntent, true)
                .setTimeoutAfter(RING_MS);

        if (systemRingtone) {
            builder.setSound(null).setVibrate(null);
        } else {
            builder.setSound(ringtone(), AudioManager.STREAM_RING)
                    .setVibrate(new long[] {0, 1000, 1000});
        }
        return builder;
    }

    /**
     * Answer and decline share the request code `base` but are different kinds of pending intent,
     * so they stay distinct. The full-screen activity uses `base + 1` so it does not overwrite the
     * answer intent. `FLAG_UPDATE_CURRENT` replaces the extras when the same call is posted again.
     */
    static Notification buildIncomingNotification(
            Context context,
            String requestId,
            String token,
            String caller,
            String detail,
            boolean systemRingtone
    ) {
        int base = notificationId(requestId);
        PendingIntent answer = PendingIntent.getActivity(
                context,
                base,
                answerIntent(context, requestId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent decline = PendingIntent.getBroadcast(
                context,
                base,
                declineIntent(context, requestId, token),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent fullScreen = PendingIntent.getActivity(
                context,
                base + 1,
                new Intent(context, IncomingCallActivity.class)
                        .putExtra(EXTRA_REQUEST, requestId)
                        .putExtra(EXTRA_TOKEN, token)
                        .putExtra(EXTRA_CALLER, caller)
                        .putExtra(EXTRA_DETAIL, detail)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // With `systemRingtone` true, the silent service channel is used and the builder has no
        // sound.
        String channel = systemRingtone ? SERVICE_CHANNEL : CHANNEL;

        Notification notification;
        // If building the call style throws, the same base notification is rebuilt with two plain
        // actions, decline first and then answer.
        try {
            Person person = new Person.Builder().setName(caller).setImportant(true).build();
            NotificationCompat.CallStyle callStyle = NotificationCompat.CallStyle.forIncomingCall(person, decline, answer);
            notification = base(context, channel, caller, detail, fullScreen, systemRingtone).setStyle(callStyle).build();
        } catch (RuntimeException ignored) {
            notification = base(context, channel, caller, detail, fullScreen, systemRingtone)
                    .addAction(0, "رد", decline)
                    .addAction(0, "پاسخ", answer)
                    .build();
        }

        // When the notification plays the ringtone itself, repeat it until handled.
        if (!systemRingtone) notification.flags |= Notification.FLAG_INSISTENT;
        return notification;
    }

    /**
     * Passes a send time of 0, which turns off the age check.
     */
    public static void showIncoming(Context context, Map<String, String> data) {
        showIncoming(context, data, 0L);
    }

    public static void showIncoming(Context context, Map<String, String> data, long sentTimeMs) {
        String requestId = data.get("request_id");
        if (requestId == null || requestId.trim().isEmpty()) return;
        // Drops calls that are too old. For example, a call sent 50000 ms ago is older than 45000
        // ms and is ignored.
        if (sentTimeMs > 0 && System.currentTimeMillis() - sentTimeMs > RING_MS) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        // Missing fields fall back to default labels. When a non-empty message is present, it is
        // appended to the detail after a separator.
        String caller = data.get("caller") != null ? data.get("caller") : "کاربر";
        String detail = data.get("consultation_type") != null ? data.get("consultation_type") : "تماس سریع";
        String phone = data.get("message") != null ? data.get("message") : "";
        if (!phone.isEmpty()) detail += " · " + phone;
        String token = data.get("decline_token");

        // Ensures the channels exist before the enabled check and before the ring service posts to
        // them.
        ensureChannels(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        // `CallRingService` gets the call data. If starting the foreground service throws, the
        // call is posted directly on the ringing channel instead.
        try {
            ContextCompat.startForegroundService(
                    context,
                    CallRingService.startIntent(context, requestId, token, caller, detail)
            );
        } catch (RuntimeException ignored) {
            showFallback(context, requestId, token, caller, detail);
        }
    }

    /**
     * Posts a notification that rings by itself, using the same id as the call so that `end` can
     * cancel it. Failures while building or posting are swallowed.
     */
    static void showFallback(
            Context context,
            String requestId,
            String token,
            String caller,
            String detail
    ) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        try {
            Notification notification = buildIncomingNotification(context, requestId, token, caller, detail, false);
            notifySafely(manager, notificationId(requestId), notification);
        } catch (RuntimeException ignored) {
        }
    }

    private static void notifySafely(NotificationManager manager, int id, Notification notification) {
        try {
            manager.notify(id, notification);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Accepts only consultation ids made entirely of digits. The acceptance is posted under the
     * call's own notification id, so it replaces that call's incoming notification.
     */
    public static void showAccepted(Context context, Map<String, String> data) {
        String consultationId = data.get("consultation_id");
        if (consultationId == null || !consultationId.matches("[0-9]+")) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        // Creates or refreshes the acceptance channel on every call, because this path does not go
        // through `ensureChannels`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    ACCEPT_CHANNEL,
                    "پذیرش تماس",
                    NotificationManager.IMPORTANCE_HIGH
            );
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;

        String provider = data.get("provider");
        if (provider == null || provider.trim().isEmpty()) provider = "متخصص";
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(ACTION_JOIN)
                .putExtra(EXTRA_CONSULTATION, consultationId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The pending intent's request code is `id + 2`, which keeps it apart from the call's
        // answer (`id`) and full-screen (`id + 1`) intents.
        int id = notificationId(data.get("request_id"));
        PendingIntent contentIntent = PendingIntent.getActivity(context, id + 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancels itself when tapped and expires after 300000 ms (five minutes).
        Notification notification = new NotificationCompat.Builder(context, ACCEPT_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("تماس پذیرفته شد")
                .setContentText(provider + " تماس را پذیرفت — برای ورود لمس کنید")
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setTimeoutAfter(5 * 60 * 1000L)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        try {
            manager.notify(id, notification);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A null id is ignored. Otherwise ringing stops, the notification with the derived id is
     * cancelled, and the call screen for this request is closed. A request id that was never shown
     * simply finds nothing to cancel.
     */
    public static void end(Context context, String requestId) {
        if (requestId == null) return;
        CallRingService.stop(context, requestId);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(notificationId(requestId));
        IncomingCallActivity.finishFor(requestId);
    }
}
