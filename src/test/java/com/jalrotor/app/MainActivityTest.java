/*
 * Robolectric tests of MainActivity, each launched fresh through AppHost. They cover which URL
 * loads at start, on join and answer intents and after a renderer crash; when the loading overlay
 * hides; which failures show the error screen and with what text; the automatic retry when the
 * network returns; and how links, certificate errors and web permission requests are handled. They
 * also cover back navigation, theme calls over the bridge, the session ending on the login page,
 * and where downloads go. The tests call the WebViewClient and WebChromeClient callbacks directly
 * and advance the main looper by hand, so the overlay poll and the load timeout fire only inside
 * idle.
 */
package com.jalrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected panel origin; the deep-link and recovery URLs below are built on it.
     */
    private static final String PANEL = "https://panel.jalrotor.com";

    @Before
    public void reset() {
        // Without this reset, the static progress would keep the previous test's value and the
        // overlay could hide early.
        AppHost.PageProgress.progress = 0;
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(AppHost.webView(activity)).getLastLoadedUrl();
    }

    private static View overlay(MainActivity activity) {
        // Reads private fields by name, so renaming loadingOverlay, errorContent or errorReason in
        // the activity breaks these helpers.
        return ReflectionHelpers.getField(activity, "loadingOverlay");
    }

    private static String errorShown(MainActivity activity) {
        // Returns null unless both the overlay and its error content are visible, so assertNull
        // means no error screen is shown.
        if (overlay(activity).getVisibility() != View.VISIBLE) return null;
        View error = ReflectionHelpers.getField(activity, "errorContent");
        if (error.getVisibility() != View.VISIBLE) return null;
        return ((TextView) ReflectionHelpers.getField(activity, "errorReason")).getText().toString();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(AppHost.webView(activity)).getWebViewClient();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Builds a GET with a user gesture and no headers; only the URL and the main-frame flag
        // vary between tests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        };
    }

    @Test
    public void launchLoadsSiteOrPanelAndFadesOverlayOncePainted() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("https://jalrotor.com/", loaded(activity));
        // A release build (not debuggable) keeps the pages closed to WebView debugging.
        assertFalse(activity.getBridge().getConfig().isWebContentsDebuggingEnabled());
        assertEquals(View.VISIBLE, overlay(activity).getVisibility());
        // A page at 70 percent already counts as painted: after 500 ms of polling the overlay is
        // gone.
        AppHost.PageProgress.progress = 70;
        idle(500);
        assertEquals(View.GONE, overlay(activity).getVisibility());

        // Once a user is stored, a fresh launch opens the panel instead of the site.
        CallNotifier.setUser(RuntimeEnvironment.getApplication(), "42");
        assertEquals(PANEL, loaded(AppHost.launch(new Intent(Intent.ACTION_MAIN))));
    }

    @Test
    public void deepLinksOpenConsultationOrAnswerCall() {
        MainActivity activity = AppHost.launch(new Intent(CallNotifier.ACTION_JOIN)
                .putExtra(CallNotifier.EXTRA_CONSULTATION, "123"));
        assertEquals(PANEL + "/client/consultation/123", loaded(activity));

        activity.onNewIntent(new Intent(CallNotifier.ACTION_JOIN).putExtra(CallNotifier.EXTRA_CONSULTATION, "456"));
        assertEquals(PANEL + "/client/consultation/456", loaded(activity));
        // The overlay is hidden first so the next two intents can be seen to start no new load:
        // 456 is already open and abc is not numeric.
        AppHost.PageProgress.progress = 100;
        idle(500);
        activity.onNewIntent(new Intent(CallNotifier.ACTION_JOIN).putExtra(CallNotifier.EXTRA_CONSULTATION, "456"));
        activity.onNewIntent(new Intent(CallNotifier.ACTION_JOIN).putExtra(CallNotifier.EXTRA_CONSULTATION, "abc"));
        assertEquals(View.GONE, overlay(activity).getVisibility());

        // An answer intent for request 555 opens the provider dashboard with answer_call=555.
        activity.onNewIntent(CallNotifier.answerIntent(activity, "555"));
        assertEquals(PANEL + "/provider/dashboard?answer_call=555", loaded(activity));
    }

    @Test
    public void failedMainDocumentShowsErrorScreenAndRetryReloads() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WebView web = AppHost.webView(activity);
        // A failed sub-resource (mainFrame false) shows no error screen.
        client(activity).onReceivedError(web, request("https://jalrotor.com/x.png", false), error(WebViewClient.ERROR_CONNECT));
        assertNull(errorShown(activity));
        client(activity).onReceivedError(web, request("https://jalrotor.com/page", true), error(WebViewClient.ERROR_CONNECT));
        assertEquals("اتصال اینترنت برقرار نیست.", errorShown(activity));

        ViewGroup errorContent = ReflectionHelpers.getField(activity, "errorContent");
        // Child 2 of errorContent is taken to be the retry button, so reordering that layout
        // breaks this line. Retrying reloads the failed URL, not the start page, and hides the
        // error.
        errorContent.getChildAt(2).performClick();
        assertEquals("https://jalrotor.com/page", loaded(activity));
        assertNull(errorShown(activity));

        // Progress is still 0 from reset(), so the reload never counts as painted, and after 15 s
        // of looper time the load-timeout text appears.
        idle(15_000);
        assertEquals("زمان بارگذاری بیش از حد طول کشید.", errorShown(activity));
    }

    @Test
    public void onlyServerErrorsOnMainFrameShowErrorScreen() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WebView web = AppHost.webView(activity);
        // A 404 on the main frame shows no error screen; the 502 below shows the
        // server-unavailable text.
        client(activity).onReceivedHttpError(web, request("https://jalrotor.com/a", true), response(404));
        assertNull(errorShown(activity));
        client(activity).onReceivedHttpError(web, request("https://jalrotor.com/a", true), response(502));
        assertEquals("سرور موقتاً در دسترس نیست.", errorShown(activity));
    }

    @Test
    public void validatedNetworkRetriesOnceAfterFailure() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WebView web = AppHost.webView(activity);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With an active network that has both INTERNET and VALIDATED, the same ERROR_CONNECT gets
        // a different text than in failedMainDocumentShowsErrorScreenAndRetryReloads.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // Takes the first callback the activity registered during launch.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();

        client(activity).onReceivedError(web, request("https://jalrotor.com/a", true), error(WebViewClient.ERROR_CONNECT));
        assertEquals("سرور در دسترس نیست. لطفاً دوباره تلاش کنید.", errorShown(activity));
        // about:blank marks the WebView, so a later reload of the failed URL shows up in loaded().
        web.loadUrl("about:blank");
        // The network becoming available after a failure reloads the failed URL once the posted
        // work runs in idle(0).
        callback.onAvailable(connectivity.getActiveNetwork());
        idle(0);
        assertEquals("https://jalrotor.com/a", loaded(activity));

        // A second failure after that retry gets no reload, and loaded() stays about:blank.
        client(activity).onReceivedError(web, request("https://jalrotor.com/a", true), error(WebViewClient.ERROR_CONNECT));
        web.loadUrl("about:blank");
        callback.onAvailable(connectivity.getActiveNetwork());
        idle(0);
        assertEquals("about:blank", loaded(activity));
    }

    @Test
    public void certificateErrorShowsOnlyForThePagesHost() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WebView web = AppHost.webView(activity);
        boolean[] cancelled = new boolean[1];
        // Only cancel is overridden; it records that the connection was refused.
        SslErrorHandler handler = new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        };
        // A certificate error for a different host than the page is cancelled without showing the
        // error screen.
        client(activity).onReceivedSslError(web, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://cdn.example.org/x.js"));
        assertTrue(cancelled[0]);
        assertNull(errorShown(activity));
        client(activity).onReceivedSslError(web, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://jalrotor.com/"));
        // For the page's own host the error screen names the problem. SSL_EXPIRED is 1 in
        // SslError, hence code 1.
        assertTrue(errorShown(activity).startsWith("اتصال امن برقرار نشد: گواهی منقضی شده است (کد 1)."));

        // With the error screen up, back finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static WebResourceResponse response(int status) {
        // Builds an empty body with the given status and null headers.
        return new WebResourceResponse("text/html", "utf-8", status, "status", null,
                new ByteArrayInputStream(new byte[0]));
    }

    @Test
    public void rendererCrashRecreatesOnSameTrustedUrl() {
        ActivityController<MainActivity> controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        WebView web = AppHost.webView(activity);
        web.loadUrl(PANEL + "/client/profile");
        // Returning true reports the crash as handled. The WebView is detached from its parent
        // before the activity is recreated.
        assertTrue(client(activity).onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertNull(web.getParent());
        // idle(0) runs the posted recreation. The controller then holds a new instance, which
        // reopens the URL that was loaded.
        idle(0);
        assertTrue(controller.get() != activity);
        assertEquals(PANEL + "/client/profile", loaded(controller.get()));

        // A recovery URL extra on another host is ignored, and the site root loads instead.
        assertEquals("https://jalrotor.com/", loaded(AppHost.launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("com.jalrotor.app.RECOVERY_URL", "https://evil.example/"))));
    }

    @Test
    public void linksStayInsideOpenOutsideOrAreDropped() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WebView web = AppHost.webView(activity);
        // The payment URL returns false, so the WebView loads it itself. javascript: URLs are
        // consumed with no activity started, and other hosts go to an ACTION_VIEW intent.
        assertFalse(client(activity).shouldOverrideUrlLoading(web, request("https://pay.shaparak.ir/pay", true)));
        assertTrue(client(activity).shouldOverrideUrlLoading(web, request("javascript:alert(1)", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client(activity).shouldOverrideUrlLoading(web, request("https://example.org/doc", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/doc", view.getDataString());
    }

    private static final class Request extends PermissionRequest {
        /**
         * Records what the chrome client grants or denies, so the test can inspect the outcome.
         */
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void webCaptureOnlyForSiteAndMeetAsAllowed() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        android.webkit.WebChromeClient chrome = shadowOf(AppHost.webView(activity)).getWebChromeClient();
        Request other = new Request("https://example.org", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A foreign origin asking for audio and the panel asking for protected media ids are both
        // expected to be denied.
        Request protectedMedia = new Request(PANEL, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        chrome.onPermissionRequest(other);
        chrome.onPermissionRequest(protectedMedia);
        assertTrue(other.denied && protectedMedia.denied);

        Request asked = new Request("https://meet.jalrotor.com", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(asked);
        // Without RECORD_AUDIO, the activity first requests that runtime permission and the web
        // request waits for the result.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // 4300 has to match the request code the activity uses. -1 is PERMISSION_DENIED, which
        // denies the pending web request.
        activity.onRequestPermissionsResult(4300, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {-1});
        assertTrue(asked.denied);

        // Once the app holds RECORD_AUDIO, a panel audio request is granted directly with the
        // requested resource.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Request held = new Request(PANEL, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, held.granted[0]);
    }

    @Test
    public void backGoesBackInHistoryElseCloses() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WebView web = AppHost.webView(activity);
        // When the WebView can go back, back calls goBack once and keeps the activity. Otherwise
        // back finishes the activity.
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void siteThemeReachesBarsAndBackgrounds() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // setTheme goes through the bridge as a page call would. Dark sets black on the window
        // background and the WebView and turns the light bar appearance off; light reverses both.
        AppHost.call(activity, "setTheme", new JSONObject().put("dark", true));
        assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(Color.BLACK, shadowOf(AppHost.webView(activity)).getBackgroundColor());
        assertFalse(bars.isAppearanceLightStatusBars() || bars.isAppearanceLightNavigationBars());
        AppHost.call(activity, "setTheme", new JSONObject().put("dark", false));
        assertEquals(Color.WHITE, shadowOf(AppHost.webView(activity)).getBackgroundColor());
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void panelLoginPageEndsTheSession() {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        CallNotifier.setUser(activity, "42");
        // Panel pages other than login keep the stored user. Starting the panel's /login page
        // clears it to "".
        client(activity).onPageStarted(AppHost.webView(activity), PANEL + "/provider/dashboard", null);
        assertEquals("42", CallNotifier.currentUser(activity));
        client(activity).onPageStarted(AppHost.webView(activity), PANEL + "/login", null);
        assertEquals("", CallNotifier.currentUser(activity));
    }

    @Test
    public void downloadsGoToMediaStoreOrDownloadManager() throws Exception {
        // Registered under authority media before launch, so saveFile's inserts land in this
        // provider and can be inspected.
        AppHost.MediaStore media = Robolectric.setupContentProvider(AppHost.MediaStore.class, "media");
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        // A data value that is not a data: URL is rejected with the message "bad data".
        JSONObject bad = AppHost.call(activity, "saveFile", new JSONObject().put("name", "x").put("data", "bad"));
        assertEquals("bad data", bad.getJSONObject("error").getString("message"));
        JSONObject saved = AppHost.call(activity, "saveFile", new JSONObject()
                .put("name", "a/b?.txt").put("data", "data:text/plain;base64,aGVsbG8="));
        assertTrue(saved.getBoolean("success"));
        // Slashes and question marks become underscores, so a/b?.txt is stored as a_b_.txt. The
        // decoded payload is written to the file behind row 1.
        assertEquals("a_b_.txt", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("hello", new String(Files.readAllBytes(media.files.get(0).toPath())));
        assertEquals("ذخیره شد: a_b_.txt", ShadowToast.getTextOfLatestToast());
        // After saving, a viewer is started with the MIME type taken from the data URL.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", viewer.getType());

        String url = "https://panel.jalrotor.com/files/report.pdf";
        // The cookie stored for this URL is expected to be copied onto the DownloadManager request
        // as a Cookie header.
        CookieManager.getInstance().setCookie(url, "sessionid=abc");
        shadowOf(AppHost.webView(activity)).getDownloadListener()
                .onDownloadStart(url, "UA", "attachment; filename=report.pdf", "application/pdf", 10);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        // Index 0 is the first request enqueued on the shadow DownloadManager.
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().contains(android.util.Pair.create("Cookie", "sessionid=abc")));
    }
}
