/*
 * Shows a full-screen incoming call screen over the lock screen. The one live instance is tracked
 * through a static weak reference so that finishFor and finishCurrent can close it from elsewhere.
 * bind reads the request id, decline token, caller and detail from each intent, whether initial or
 * delivered through onNewIntent, rebuilds the view and restarts a 45-second timeout. Answering
 * ends the ringing, asks to dismiss the keyguard and launches CallNotifier's answer intent.
 * Declining broadcasts the decline intent with the token, and the timeout ends the ringing; every
 * path finishes the activity.
 */
package com.jalrotor.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class IncomingCallActivity extends Activity {

    /**
     * A weak reference, so the static field does not keep a destroyed activity alive. bind
     * repoints it, and onDestroy clears it only while it still points at this instance.
     */
    private static WeakReference<IncomingCallActivity> current = new WeakReference<>(null);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String requestId;
    private String token;

    /**
     * Closes the screen only when it shows the given request, so a late end for an older call
     * leaves a newer screen open. runOnUiThread lets this be called from any thread.
     */
    static void finishFor(String requestId) {
        IncomingCallActivity activity = current.get();
        if (activity != null && requestId != null && requestId.equals(activity.requestId)) {
            activity.runOnUiThread(activity::finish);
        }
    }

    static void finishCurrent() {
        IncomingCallActivity activity = current.get();
        if (activity != null) activity.runOnUiThread(activity::finish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 and above use the activity methods; older versions use the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bind(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that later getIntent calls return the newest call rather than the first.
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent intent) {
        current = new WeakReference<>(this);
        requestId = intent.getStringExtra("request_id");
        // A screen with no request has nothing to answer or decline.
        if (requestId == null || requestId.trim().isEmpty()) {
            finish();
            return;
        }
        token = intent.getStringExtra("decline_token");
        String caller = intent.getStringExtra("caller");
        String detail = intent.getStringExtra("detail");
        setContentView(buildUi(
                caller == null ? "کاربر" : caller,
                detail == null ? "" : detail));
        handler.removeCallbacksAndMessages(null);
        // Matches CallRingService's 45-second ring timeout. The previous timeout is removed first,
        // so a new intent gets a full period.
        handler.postDelayed(this::timeoutCall, CallNotifier.RING_MS);
    }

    private View buildUi(String caller, String detail) {
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#1f1f23"));
        root.setPadding((int) (24 * dp), (int) (48 * dp), (int) (24 * dp), (int) (48 * dp));
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        root.addView(text("تماس ورودی — مینت ورک", 16, "#bdbdbd"));

        // A caller of the form "از <place>: <name>" is split into place and name.
        String place = "";
        String name = caller;
        // For example, "از X: Y" gives place "X" and name "Y": substring(3) skips the
        // three-character prefix and separator+2 skips ": ". Without the prefix, the whole caller
        // string is the name.
        int separator = caller.indexOf(": ");
        if (caller.startsWith("از ") && separator > 0) {
            place = caller.substring(3, separator);
            name = caller.substring(separator + 2);
        }
        TextView title = text(name, 30, "#ffffff");
        title.setPadding(0, (int) (24 * dp), 0, (int) (8 * dp));
        root.addView(title);
        if (!place.isEmpty()) root.addView(text("📍 " + place, 20, "#ffffff"));
        root.addView(text(detail, 15, "#e0e0e0"));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, (int) (72 * dp), 0, 0);
        Button decline = button("رد تماس", "#d32f2f", dp);
        Button answer = button("پاسخ", "#2e7d32", dp);
        decline.setOnClickListener(view -> decline());
        answer.setOnClickListener(view -> answer());
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams((int) (130 * dp), (int) (64 * dp));
        params.setMargins((int) (16 * dp), 0, (int) (16 * dp), 0);
        // The layout is RTL, so answer, added first, appears on the right.
        buttons.addView(answer, params);
        buttons.addView(decline, params);
        root.addView(buttons);
        return root;
    }

    private TextView text(String value, int size, String color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.parseColor(color));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private Button button(String label, String background, float dp) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(18);
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(background));
        shape.setCornerRadius(32 * dp);
        button.setBackground(shape);
        return button;
    }

    private void answer() {
        // Stops the ringing before navigating away, so the alert does not continue into the app.
        CallNotifier.end(this, requestId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager keyguard = getSystemService(KeyguardManager.class);
            // No callback is passed, so whether the keyguard is actually dismissed is not checked
            // before the answer intent is launched.
            if (keyguard != null) keyguard.requestDismissKeyguard(this, null);
        }
        startActivity(CallNotifier.answerIntent(this, requestId));
        finish();
    }

    private void decline() {
        // The token is passed through unchanged; whoever receives the broadcast handles the
        // decline itself.
        sendBroadcast(CallNotifier.declineIntent(this, requestId, token));
        finish();
    }

    private void timeoutCall() {
        CallNotifier.end(this, requestId);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timeout so it cannot end the call after the screen has gone.
        handler.removeCallbacksAndMessages(null);
        if (current.get() == this) current = new WeakReference<>(null);
        super.onDestroy();
    }
}
