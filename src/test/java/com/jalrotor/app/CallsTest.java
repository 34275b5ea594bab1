/*
 * Robolectric tests of the call alert flow. A push reaches CallMessagingService as a Firebase
 * messaging intent and queues a start of CallRingService; the tests then build that service from
 * the queued intent, because Robolectric records service starts without running them. They check
 * the ringing notification and its intents, which pushes are ignored, call_end and call_accepted,
 * token storage, the IncomingCallActivity screen, and a decline reaching a local DeclinePanel
 * server. Before each test the user is set to "42" and notification permission is granted, which
 * every push meant to ring depends on.
 */
package com.jalrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrotor.panel.DeclinePanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void signIn() {
        CallNotifier.setUser(app, "42");
        // Granted here because pushesForOthersStaleOrBlankRingNothing shows that a denied
        // notification permission keeps even a valid push from ringing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Delivers a push as the push stand-in does: the message's data as extras. */
    private void push(String... pairs) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Each pair becomes a String extra, key first: push("type", "call") puts type=call. An odd
        // count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) intent.putExtra(pairs[i], pairs[i + 1]);
        ServiceController<CallMessagingService> service = Robolectric.buildService(CallMessagingService.class, intent);
        // Delivers the intent once, as start id 1.
        service.create().startCommand(0, 1);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due, so 45-second
        // timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Intent saved(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    private ServiceController<CallRingService> ringFor(String requestId) {
        push("type", "call", "user_id", "42", "request_id", requestId, "decline_token", "tok-" + requestId,
                "caller", "از تهران: علی");
        // The call push is expected to have queued this exact start. Building CallRingService from
        // that intent runs the path the system would run next.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CallRingService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(CallRingService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void callPushRingsInForegroundWithCallScreenAndStopsAfter45s() {
        ServiceController<CallRingService> ring = ringFor("9");
        Notification notification = shadowOf(ring.get()).getLastForegroundNotification();
        assertEquals(CallNotifier.SERVICE_CHANNEL, notification.getChannelId());
        assertEquals(IncomingCallActivity.class.getName(),
                saved(notification.fullScreenIntent).getComponent().getClassName());
        // Answer and decline are PendingIntents kept in the notification's extras. The decline
        // carries the token that ringFor built as tok- plus the request id, here tok-9.
        Intent answer = saved(notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        assertEquals(CallNotifier.ACTION_ANSWER, answer.getAction());
        assertEquals(MainActivity.class.getName(), answer.getComponent().getClassName());
        Intent decline = saved(notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
        assertEquals(CallActionReceiver.class.getName(), decline.getComponent().getClassName());
        assertEquals("tok-9", decline.getStringExtra(CallNotifier.EXTRA_TOKEN));

        // While ringing, the service holds a wake lock and vibrates. After RING_MS of looper time
        // it is expected to stop itself.
        assertTrue(shadowOf(app.getSystemService(PowerManager.class)).getLatestWakeLock().isHeld());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        idle(CallNotifier.RING_MS);
        assertTrue(shadowOf(ring.get()).isStoppedBySelf());
    }

    @Test
    public void pushesForOthersStaleOrBlankRingNothing() {
        // Four pushes that must not ring: one for user 7, one whose request id is a single space,
        // one sent 60 s ago according to google.sent_time, and a valid one sent after notification
        // permission is denied.
        push("type", "call", "user_id", "7", "request_id", "1");
        push("type", "call", "user_id", "42", "request_id", " ");
        Intent stale = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("type", "call").putExtra("user_id", "42").putExtra("request_id", "2")
                .putExtra("google.sent_time", System.currentTimeMillis() - 60_000);
        // Built directly rather than through push, because google.sent_time is a long extra and
        // push only adds strings.
        Robolectric.buildService(CallMessagingService.class, stale).create().startCommand(0, 1);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push("type", "call", "user_id", "42", "request_id", "3");
        // Null means none of the four pushes queued a CallRingService start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void callEndStopsRingingAndRemovesNotification() {
        ServiceController<CallRingService> ring = ringFor("10");
        assertNotNull(shadowOf(manager).getNotification(CallNotifier.notificationId("10")));
        push("type", "call_end", "user_id", "42", "request_id", "10");
        // call_end is forwarded as another service start. Delivered to the same instance with
        // start id 2, it must stop the ring and cancel notificationId("10").
        ring.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(ring.get()).isStoppedBySelf());
        assertNull(shadowOf(manager).getNotification(CallNotifier.notificationId("10")));
    }

    @Test
    public void acceptedPushPostsNoticeThatJoinsConsultation() {
        push("type", "call_accepted", "user_id", "42", "request_id", "5", "consultation_id", "x7");
        // consultation_id x7 is not numeric, so nothing is posted. The push with 77 posts a notice
        // under the request's notification id.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        push("type", "call_accepted", "user_id", "42", "request_id", "5", "consultation_id", "77");
        Intent tap = saved(shadowOf(manager).getNotification(CallNotifier.notificationId("5")).contentIntent);
        assertEquals(CallNotifier.ACTION_JOIN, tap.getAction());
        assertEquals("77", tap.getStringExtra(CallNotifier.EXTRA_CONSULTATION));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void newTokenIsStored() {
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fresh");
        Robolectric.buildService(CallMessagingService.class, intent).create().startCommand(0, 1);
        // The token is expected in CallNotifier's preferences under fcm_token; the "" default only
        // shows if nothing was stored.
        assertEquals("fresh", CallNotifier.prefs(app).getString("fcm_token", ""));
    }

    /**
     * Collects, depth first, the text of every TextView under view, Button labels included since
     * Button extends TextView. Results are added to into, which is then returned.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    private static View button(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains label, ignoring case. get(0) throws
        // if nothing matched.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private IncomingCallActivity callScreen() {
        // Each call builds a separate, fully set-up screen for request 8 and token tok-8, so
        // answer, decline and timeout are each checked on a fresh instance.
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra(CallNotifier.EXTRA_REQUEST, "8")
                .putExtra(CallNotifier.EXTRA_TOKEN, "tok-8").putExtra(CallNotifier.EXTRA_CALLER, "از تهران: علی")
                .putExtra(CallNotifier.EXTRA_DETAIL, "تماس سریع");
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    @Test
    public void callScreenShowsCallerAndAnswersDeclinesOrTimesOut() {
        IncomingCallActivity screen = callScreen();
        View root = screen.getWindow().getDecorView();
        List<String> shown = texts(root, new ArrayList<>());
        // The caller extra is expected to appear as two texts, a name and a place line with a pin
        // prefix, next to the detail text.
        assertTrue(shown.contains("علی") && shown.contains("📍 تهران") && shown.contains("تماس سریع"));
        button(root, "پاسخ").performClick();
        Intent answer = shadowOf(screen).getNextStartedActivity();
        assertEquals(CallNotifier.ACTION_ANSWER, answer.getAction());
        assertEquals("8", answer.getStringExtra(CallNotifier.EXTRA_REQUEST));
        assertTrue(screen.isFinishing());

        screen = callScreen();
        button(screen.getWindow().getDecorView(), "رد تماس").performClick();
        // The first broadcast recorded in this test. Answering sent none, so index 0 is the
        // decline.
        Intent decline = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CallNotifier.ACTION_DECLINE, decline.getAction());
        assertEquals("tok-8", decline.getStringExtra(CallNotifier.EXTRA_TOKEN));
        assertTrue(screen.isFinishing());

        screen = callScreen();
        // The third screen gets no input and should close itself once 45 s of looper time have
        // passed.
        idle(45_000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineEndsCallHereAndTellsPanelWhenTokenGiven() throws Exception {
        // Listens on the port given in CallNotifier.PANEL. The finally block stops it so the port
        // is free for later tests.
        DeclinePanel panel = new DeclinePanel(URI.create(CallNotifier.PANEL).getPort());
        try {
            CallNotifier.showFallback(app, "11", null, "علی", "تماس سریع");
            assertNotNull(shadowOf(manager).getNotification(CallNotifier.notificationId("11")));
            // idle(0) runs the main-thread work queued by the broadcast before the notification is
            // checked.
            app.sendBroadcast(CallNotifier.declineIntent(app, "11", null));
            idle(0);
            assertNull(shadowOf(manager).getNotification(CallNotifier.notificationId("11")));

            CallNotifier.showFallback(app, "12", "tok-12", "علی", "تماس سریع");
            app.sendBroadcast(CallNotifier.declineIntent(app, "12", "tok-12"));
            idle(0);
            assertNull(shadowOf(manager).getNotification(CallNotifier.notificationId("12")));
            // The token reaches the panel on another thread, so the test waits up to 500 × 10 ms.
            // The single entry also shows the null-token decline sent nothing.
            for (int i = 0; i < 500 && panel.tokens.isEmpty(); i++) Thread.sleep(10);
            assertEquals(List.of("tok-12"), panel.tokens);
        } finally {
            panel.stop();
        }
    }
}
