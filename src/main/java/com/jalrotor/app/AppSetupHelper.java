/*
 * Checks and requests the device settings that incoming-call alerts depend on: notification
 * permission and channel state, full-screen intents, exemption from battery optimization,
 * microphone access, and vendor screens for autostart and permissions chosen by manufacturer and
 * brand strings. The `…Ready` and `…Unrestricted` checks only read state. Each request or open
 * method tries the most specific settings screen first. When a screen cannot be resolved or
 * throws, control falls back through `startWithFallback` to `openAppDetails`, and from there to
 * the general settings screen. The setup-done flag is stored in the same preferences file that
 * `CallNotifier` uses.
 */
package com.jalrotor.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static helpers, and the private constructor blocks instances. Every method works from
 * a `Context` or `Activity` passed in by the caller.
 */
final class AppSetupHelper {
    /**
     * Key in `CallNotifier.prefs`, so it shares a file with the user id and the messaging token.
     */
    private static final String SETUP_DONE = "setup_done";

    private AppSetupHelper() {
    }

    /**
     * Returns true only when three layers all allow alerts: the runtime permission on API 33 and
     * later, the app-wide notification switch, and, on API 26 and later, the incoming-call channel
     * not being set to importance NONE.
     */
    static boolean notificationsReady(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before it is read. Otherwise, on a fresh install,
            // `getNotificationChannel` would return null and the check would report not ready even
            // though nothing is blocked.
            CallNotifier.ensureChannels(context);
            NotificationChannel channel = manager.getNotificationChannel(CallNotifier.CHANNEL);
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }

        return true;
    }

    /**
     * Below API 34 there is no separate full-screen-intent grant, so the check passes. From API 34
     * on, it asks the notification manager.
     */
    static boolean fullScreenIntentReady(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager != null && manager.canUseFullScreenIntent();
    }

    /**
     * A missing power service counts as restricted, so the check errs toward prompting the user.
     */
    static boolean batteryUnrestricted(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    static boolean microphoneReady(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Defaults to false, so a fresh install reports that setup has not been done.
     */
    static boolean setupDone(Context context) {
        return CallNotifier.prefs(context).getBoolean(SETUP_DONE, false);
    }

    static void setSetupDone(Context context, boolean done) {
        CallNotifier.prefs(context).edit().putBoolean(SETUP_DONE, done).apply();
    }

    /**
     * `String.valueOf` turns a null manufacturer into the text "null" rather than throwing.
     * `Locale.ROOT` keeps lowercasing the same under every device locale.
     */
    static String manufacturer() {
        return String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
    }

    /**
     * Matches substrings of the combined "manufacturer brand" string. A name listed here passes
     * even when it appears only inside a longer brand string, and a device that contains no listed
     * name gets false.
     */
    static boolean needsAutostart() {
        String brand = (manufacturer() + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        return containsAny(
                brand,
                "xiaomi", "redmi", "poco", "oppo", "realme", "oneplus",
                "vivo", "iqoo", "huawei", "honor", "samsung", "asus",
                "tecno", "infinix", "itel", "letv"
        );
    }

    /**
     * Covers a smaller set of names than `needsAutostart`. These are the same two names that
     * `openAppPermissions` has dedicated screens for.
     */
    static boolean needsAppPermissions() {
        String brand = (manufacturer() + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        return containsAny(brand, "vivo", "iqoo");
    }

    static void requestNotifications(Activity activity) {
        // Ensures the channels exist before any check, so the app's notification settings screen
        // can show the channel and `notificationsReady` can read it.
        CallNotifier.ensureChannels(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    4201
            );
            // Returns right after the permission dialog is shown. The app-level and channel checks
            // run only on a later call, once the permission result is known.
            return;
        }

        // Reached when the permission is granted or not needed but alerts are still off at app or
        // channel level. Those can only be changed in settings.
        if (!notificationsReady(activity)) {
            openAppNotificationSettings(activity);
        }
    }

    /**
     * Does nothing when the permission is already granted. The request code comes back to the
     * activity's permission result callback.
     */
    static void requestMicrophone(Activity activity) {
        if (!microphoneReady(activity)) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    4202
            );
        }
    }

    /**
     * On API 34 and later this opens the special-access screen for this package. Earlier versions
     * have no such screen, so it opens the app notification settings instead.
     */
    static void openFullScreenIntentSettings(Activity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent = new Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + activity.getPackageName())
            );
        } else {
            intent = appNotificationSettings(activity);
        }
        startWithFallback(activity, intent);
    }

    /**
     * Tries the system dialog that asks to exempt this package directly. If the dialog cannot be
     * resolved or starting it throws, it falls back to the general optimization list and then to
     * app details.
     */
    static void requestIgnoreBatteryOptimizations(Activity activity) {
        Intent direct = new Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())
        );
        try {
            if (canResolve(activity, direct)) {
                activity.startActivity(direct);
                return;
            }
        } catch (RuntimeException ignored) {
        }

        startWithFallback(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    /**
     * Picks one group of candidate components. The first brand group that matches wins, so the
     * order of the branches decides which screens a device gets. A device that matches no group
     * ends up with an empty list and goes straight to app details.
     */
    static void openAutostartSettings(Activity activity) {
        String brand = (manufacturer() + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        List<ComponentName> targets = new ArrayList<>();

        if (containsAny(brand, "xiaomi", "redmi", "poco")) {
            targets.add(new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.securitycenter.autostart.AutoStartManagementActivity"
            ));
            targets.add(new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
            ));
        } else if (containsAny(brand, "oppo", "realme", "oneplus")) {
            targets.add(new ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            ));
            targets.add(new ComponentName(
                    "com.oppo.safe",
                    "com.oppo.safe.permission.startup.StartupAppListActivity"
            ));
        } else if (containsAny(brand, "vivo", "iqoo")) {
            targets.add(new ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            ));
            targets.add(new ComponentName(
                    "com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
            ));
        } else if (containsAny(brand, "huawei", "honor")) {
            targets.add(new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ));
            targets.add(new ComponentName(
                    "com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ));
        } else if (brand.contains("samsung")) {
            targets.add(new ComponentName(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"
            ));
        } else if (brand.contains("asus")) {
            targets.add(new ComponentName(
                    "com.asus.mobilemanager",
                    "com.asus.mobilemanager.entry.FunctionActivity"
            ));
        } else if (containsAny(brand, "tecno", "infinix", "itel")) {
            targets.add(new ComponentName(
                    "com.transsion.phonemanager",
                    "com.transsion.phonemanager.activity.AutoStartActivity"
            ));
        } else if (brand.contains("letv")) {
            targets.add(new ComponentName(
                    "com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity"
            ));
        }

        // Tries the candidates in list order and starts the first one that resolves. A candidate
        // that is missing or throws is skipped silently.
        for (ComponentName target : targets) {
            try {
                Intent intent = new Intent().setComponent(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (canResolve(activity, intent)) {
                    activity.startActivity(intent);
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        openAppDetails(activity);
    }

    /**
     * Only two brand groups have dedicated screens, and they get this package's name under the
     * extra key "packagename". Every other device goes straight to app details.
     */
    static void openAppPermissions(Activity activity) {
        String brand = (manufacturer() + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        List<Intent> intents = new ArrayList<>();

        if (containsAny(brand, "vivo", "iqoo")) {
            intents.add(new Intent()
                    .setComponent(new ComponentName(
                            "com.vivo.permissionmanager",
                            "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"
                    ))
                    .putExtra("packagename", activity.getPackageName()));
            intents.add(new Intent()
                    .setComponent(new ComponentName(
                            "com.iqoo.secure",
                            "com.iqoo.secure.safecenter.SoftPermissionDetailActivity"
                    ))
                    .putExtra("packagename", activity.getPackageName()));
        }

        for (Intent intent : intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (canResolve(activity, intent)) {
                    activity.startActivity(intent);
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        openAppDetails(activity);
    }

    /**
     * Starts without checking resolution first. If starting throws, the general settings screen is
     * opened only when it resolves, and if that is missing as well, nothing opens.
     */
    static void openAppDetails(Activity activity) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())
        );
        try {
            activity.startActivity(intent);
        } catch (RuntimeException ignored) {
            Intent settings = new Intent(Settings.ACTION_SETTINGS);
            if (canResolve(activity, settings)) {
                activity.startActivity(settings);
            }
        }
    }

    /**
     * Returns false when no values are given, and matches plain substrings case-sensitively. That
     * is why callers lowercase the text first.
     */
    private static boolean containsAny(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) return true;
        }
        return false;
    }

    /**
     * True only when the package manager finds an activity for the intent that is visible to this
     * app.
     */
    private static boolean canResolve(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Targets this app's notification settings through the package extra rather than a data URI.
     */
    private static Intent appNotificationSettings(Context context) {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }

    private static void openAppNotificationSettings(Activity activity) {
        startWithFallback(activity, appNotificationSettings(activity));
    }

    /**
     * Shared fallback path: start the intent if it resolves, and otherwise, or if starting throws,
     * open app details.
     */
    private static void startWithFallback(Activity activity, Intent intent) {
        try {
            if (canResolve(activity, intent)) {
                activity.startActivity(intent);
                return;
            }
        } catch (Exception ignored) {
        }
        openAppDetails(activity);
    }
}
