/*
 * Rings and vibrates for one incoming call request at a time as a foreground service, and stops
 * itself after 45 seconds unless it is stopped sooner. Callers build the start intent with
 * startIntent and end ringing through stop or stopAll. onStartCommand switches to the new request,
 * posts the foreground notification through CallNotifier, then takes a partial wake lock and
 * starts sound and vibration according to the ringer mode. The static activeRequestId, guarded by
 * ACTIVE_LOCK, mirrors the instance requestId so that stop can skip starting the service when the
 * id is not the one ringing. onDestroy tears everything down through stopAlerting and clears the
 * shared id only if it still matches.
 */
package com.jalrotor.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.ServiceCompat;

import java.io.IOException;

public class CallRingService extends Service {

    private static final String ACTION_START = "com.jalrotor.app.START_CALL_RING";
    private static final String ACTION_STOP = "com.jalrotor.app.STOP_CALL_RING";
    /**
     * Bounds both the self-stop posted in onStartCommand and the wake lock timeout, so neither
     * outlasts one ring period of 45 seconds.
     */
    private static final long TIMEOUT_MS = 45_000L;

    private static final Object ACTIVE_LOCK = new Object();
    /**
     * Static so that the static stop helpers can see which request is ringing without binding to
     * the service. It is written only under ACTIVE_LOCK, by onStartCommand, stopAll and onDestroy.
     */
    private static String activeRequestId;

    /**
     * Carries only the timeout runnable, so removeCallbacksAndMessages(null) is used to cancel it
     * outright.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * startRingtone sets at most one of player and fallbackRing, and stopAlerting releases
     * whichever one exists.
     */
    private MediaPlayer player;
    private Ringtone fallbackRing;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private String requestId;
    /**
     * Zero means there is no foreground notification to remove; stopAlerting checks it before
     * calling stopForeground and cancel.
     */
    private int notificationId;

    /**
     * The extra keys must match the ones onStartCommand reads. A null caller or detail is allowed,
     * because defaults are applied on the service side.
     */
    static Intent startIntent(
            Context context,
            String requestId,
            String declineToken,
            String caller,
            String detail) {
        return new Intent(context, CallRingService.class)
                .setAction(ACTION_START)
                .putExtra("request_id", requestId)
                .putExtra("decline_token", declineToken)
                .putExtra("caller", caller)
                .putExtra("detail", detail);
    }

    /**
     * Sends a stop action only when requestId is the one currently ringing, so a stale stop cannot
     * end a newer call; the lock is released before calling into the system. If startService
     * throws, for instance under background start limits, stopService is used instead, and that
     * ends whatever is ringing.
     */
    static void stop(Context context, String requestId) {
        if (requestId == null) return;
        synchronized (ACTIVE_LOCK) {
            if (!requestId.equals(activeRequestId)) return;
        }
        try {
            context.startService(new Intent(context, CallRingService.class)
                    .setAction(ACTION_STOP)
                    .putExtra("request_id", requestId));
        } catch (RuntimeException ignored) {
            context.stopService(new Intent(context, CallRingService.class));
        }
    }

    /**
     * Clears the shared id first so that a concurrent stop() returns early, then stops the service
     * whatever request it holds.
     */
    static void stopAll(Context context) {
        synchronized (ACTIVE_LOCK) {
            activeRequestId = null;
        }
        context.stopService(new Intent(context, CallRingService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is nothing to ring, so the service ends.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A stop only takes effect for the request ringing in this instance; a mismatched id is
        // ignored and the current ring continues.
        if (ACTION_STOP.equals(intent.getAction())) {
            String stopId = intent.getStringExtra("request_id");
            if (stopId != null && stopId.equals(requestId)) stopSelf();
            return START_NOT_STICKY;
        }

        String id = intent.getStringExtra("request_id");
        if (!ACTION_START.equals(intent.getAction()) || id == null || id.trim().isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A repeated start for the same request keeps the running ring and timeout instead of
        // restarting them.
        if (id.equals(requestId)) return START_NOT_STICKY;

        // Switching requests resets sound, vibration, the wake lock and the timeout, but leaves
        // the previous notification in place (false).
        stopAlerting(false);
        requestId = id;
        notificationId = CallNotifier.notificationId(requestId);
        // The id is published before the notification is posted, so stop() for this request
        // already succeeds while startup is still running.
        synchronized (ACTIVE_LOCK) {
            activeRequestId = requestId;
        }

        String declineToken = intent.getStringExtra("decline_token");
        String caller = valueOr(intent.getStringExtra("caller"), "کاربر");
        String detail = valueOr(intent.getStringExtra("detail"), "تماس سریع");

        try {
            CallNotifier.ensureChannels(this);
            Notification notification = CallNotifier.buildIncomingNotification(
                    this,
                    requestId,
                    declineToken,
                    caller,
                    detail,
                    true);
            // On API 34 and above the phone-call foreground service type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(
                        this,
                        notificationId,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(notificationId, notification);
            }
        } catch (RuntimeException error) {
            CallNotifier.showFallback(this, requestId, declineToken, caller, detail);
            // Zeroed so that onDestroy skips stopForeground and the cancel, because this request
            // never became foreground; no sound or vibration starts on this path.
            notificationId = 0;
            stopSelf();
            return START_NOT_STICKY;
        }

        acquireWakeLock();
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Normal mode rings and vibrates, vibrate mode only vibrates, and silent mode does
        // neither. A missing AudioManager is treated as normal.
        int ringerMode = audio == null ? AudioManager.RINGER_MODE_NORMAL : audio.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) startRingtone();
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) startVibration();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopSelf, TIMEOUT_MS);
        return START_NOT_STICKY;
    }

    /**
     * An empty string counts as missing, just like null.
     */
    private String valueOr(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * Shared by MediaPlayer, Ringtone and the vibration, so all three are routed as a ringtone
     * alert.
     */
    private AudioAttributes ringtoneAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /**
     * Tries a looping MediaPlayer on CallNotifier.ringtone(). player is assigned only after
     * start() succeeds, so stopAlerting never handles a half-prepared player. On failure the
     * player is released and a Ringtone is tried for the same uri, then for the default
     * notification sound. That Ringtone loops only on API 28 and above and plays once on older
     * versions.
     */
    private void startRingtone() {
        MediaPlayer next = new MediaPlayer();
        try {
            next.setAudioAttributes(ringtoneAttributes());
            next.setDataSource(this, CallNotifier.ringtone());
            next.setLooping(true);
            next.prepare();
            next.start();
            player = next;
        } catch (IOException | RuntimeException error) {
            next.release();
            try {
                fallbackRing = RingtoneManager.getRingtone(this, CallNotifier.ringtone());
                if (fallbackRing == null) {
                    fallbackRing = RingtoneManager.getRingtone(this,
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
                if (fallbackRing != null) {
                    fallbackRing.setAudioAttributes(ringtoneAttributes());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) fallbackRing.setLooping(true);
                    fallbackRing.play();
                }
            } catch (RuntimeException ignored) {
                fallbackRing = null;
            }
        }
    }

    private void startVibration() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager =
                    (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // No delay, one second on, one second off, repeated from index 0 until stopAlerting
        // cancels it.
        long[] pattern = {0L, 1_000L, 1_000L};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0), ringtoneAttributes());
        } else {
            vibrator.vibrate(pattern, 0);
        }
    }

    /**
     * The lock is not reference-counted, so a single release frees it, and the timeout releases it
     * on its own after 45 seconds if onDestroy never runs.
     */
    private void acquireWakeLock() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        if (power == null) return;
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getPackageName() + ":incoming-call");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(TIMEOUT_MS);
    }

    /**
     * Exceptions from stop() are swallowed so that release and the remaining cleanup still happen.
     * Only onDestroy passes true to drop the notification.
     */
    private void stopAlerting(boolean removeNotification) {
        handler.removeCallbacksAndMessages(null);
        if (fallbackRing != null) {
            try {
                fallbackRing.stop();
            } catch (RuntimeException ignored) {
            }
            fallbackRing = null;
        }
        if (player != null) {
            try {
                player.stop();
            } catch (RuntimeException ignored) {
            }
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
        if (removeNotification && notificationId != 0) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.cancel(notificationId);
        }
    }

    @Override
    public void onDestroy() {
        // The id is captured before teardown, and the shared id is cleared only if it still names
        // this request, so an id set by a later start is not lost.
        String currentId = requestId;
        stopAlerting(true);
        synchronized (ACTIVE_LOCK) {
            if (currentId != null && currentId.equals(activeRequestId)) activeRequestId = null;
        }
        requestId = null;
        super.onDestroy();
    }
}
