/*
 * Shared Robolectric helpers for the app's tests. launch and start register a WebView package
 * before MainActivity is built. call drives the Capacitor bridge by posting a message to its
 * androidBridge interface, then idles the main looper until the fromNative reply for that call
 * appears. The nested classes cover platform services the app's code reaches. CALLBACKS and
 * PageProgress.progress are static, so their values carry over between tests in the same JVM.
 */
package com.jalrotor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** What a phone has and Robolectric lacks (BUILD.md), shared by all tests. */
public final class AppHost {
    /**
     * Process-wide counter behind call's ids (cb1, cb2, ...). A reply from an earlier call left in
     * the WebView therefore never matches the id a new call waits for.
     */
    private static final AtomicInteger CALLBACKS = new AtomicInteger();

    private AppHost() {}

    /** Starts MainActivity as the launcher does, with a WebView provider installed. */
    static MainActivity launch(Intent intent) {
        return start(intent).get();
    }

    /**
     * The package is set on ShadowWebView before the activity is built, because setup() runs
     * create through resume at once. The controller is returned so a test can still reach the new
     * instance after the activity is recreated.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Calls a MinutCall method as the page does and returns the fromNative(...) answer. */
    static JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
        String id = "cb" + CALLBACKS.incrementAndGet();
        ShadowWebView web = shadowOf(webView(activity));
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("type", "message").put("callbackId", id).put("pluginId", "MinutCall")
                .put("methodName", method).put("options", options).toString());
        // Polls up to 500 times, about five seconds with the 10 ms sleeps. Each pass runs queued
        // main-looper work, then checks whether the last evaluated script carries this call's
        // callbackId.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The reply is a fromNative(...) script, and the text between its first '(' and
                // last ')' is the JSON argument. For example, fromNative({"callbackId":"cb3",...})
                // yields the object for cb3.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + method);
    }

    /**
     * getInstance returns a new controller on each call. Its settings getter returns null and its
     * client setter ignores the client.
     */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** The page's rendering progress, which the overlay's 100 ms poll reads. */
    @Implements(WebView.class)
    public static class PageProgress extends ShadowWebView {
        /**
         * Static, so every WebView in the JVM reads the same value; MainActivityTest resets it to
         * 0 before each test.
         */
        static int progress;

        @Implementation
        protected int getProgress() {
            return progress;
        }
    }

    /** The framework allows the null callback that IncomingCallActivity passes. */
    @Implements(KeyguardManager.class)
    public static class Keyguard extends ShadowKeyguardManager {
        /**
         * Empty body: nothing is dismissed and no callback is invoked, so the null one is never
         * touched.
         */
        @Implementation
        protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
        }
    }

    /** The phone's media store, authority "media": each insert is a row backed by a file. */
    public static class MediaStore extends ContentProvider {
        /**
         * Index-aligned with files: entry i holds the values of the (i+1)-th insert, and files
         * entry i is where its bytes go.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The file is only named here, not created. Ids are 1-based: the first insert gives
            // cacheDir/media1 and a Uri ending in /1.
            files.add(new File(getContext().getCacheDir(), "media" + rows.size()));
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Turns the Uri's last segment back into a list index, so /1 opens files entry 0. A
            // non-numeric segment or an id with no row throws an unchecked exception.
            File file = files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            // MODE_CREATE is added because insert never creates the file, so an open for writing
            // would otherwise meet a missing file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
