/*
 * Launches MainActivity under Robolectric and prints the URL its WebView last loaded and whether
 * its loading overlay is visible. It asserts nothing and serves only to start the app and show its
 * first state.
 */
package com.jalrotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The README's start: MainActivity launched in Robolectric, its host here. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // The overlay is private, so it is read by field name.
        View overlay = ReflectionHelpers.getField(activity, "loadingOverlay");
        System.out.println("WebView loaded: " + shadowOf(AppHost.webView(activity)).getLastLoadedUrl());
        System.out.println("Loading overlay shows: " + (overlay.getVisibility() == View.VISIBLE));
    }
}
