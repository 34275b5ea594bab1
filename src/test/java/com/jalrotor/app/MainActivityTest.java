package com.jalrotor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        AppHost.PageProgress.progress = 0;
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(AppHost.webView(activity)).getLastLoadedUrl();
    }

    private static View overlay(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "loadingOverlay");
    }

    @Test
    public void launchLoadsSiteOrPanelAndFadesOverlayOncePainted() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://jalrotor.com/", loaded(activity));
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        AppHost.PageProgress.progress = 70;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, overlay(activity).getVisibility());

        CallNotifier.setUser(context, "42");
        assertEquals("https://panel.jalrotor.com", loaded(AppHost.launch(new Intent(Intent.ACTION_MAIN))));
    }
}
