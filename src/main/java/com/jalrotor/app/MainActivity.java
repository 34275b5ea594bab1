/*
 * Hosts a Capacitor bridge web app inside a single activity, chooses its start URL from the
 * launching intent, and keeps a native overlay over the WebView until the first page shows or
 * fails. Load status flows through one state set: beginLoadWatch arms a timeout and a progress
 * poll, onPagePainted fades the overlay out, and showError switches it to an error card with retry
 * and quit buttons. A connectivity callback retries a failed load once automatically when
 * validated internet returns. The custom chrome and web clients limit media permissions and
 * navigation to fixed HTTPS hosts. A crashed renderer triggers recreate, with the last URL carried
 * in the intent.
 */
package com.jalrotor.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.CapConfig;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * BridgeActivity supplies the bridge, its WebView and the config field that onCreate fills in
 * before calling super.onCreate.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Fifteen seconds from beginLoadWatch; if no paint arrives by then, loadTimeout turns the
     * overlay into the error card.
     */
    private static final long LOAD_TIMEOUT_MS = 15000;
    private static final String SITE = "https://jalrotor.com/";
    private static final int WEB_PERMISSION_CODE = 4300;

    /**
     * All timers and retries are posted here so that every change to the load-state flags happens
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads failingUrl when it fires, not when it is posted, so the error keeps the latest URL
     * reported by onPageStarted.
     */
    private final Runnable loadTimeout = () -> showError(
            "زمان بارگذاری بیش از حد طول کشید.",
            this.failingUrl
    );
    /**
     * Runs every 100 ms while waiting. It mirrors WebView progress into the bar, with a floor of 4
     * so the bar never looks empty. At 70 percent it counts the page as shown: progress 0 draws 4,
     * progress 72 calls onPagePainted and stops the loop.
     */
    private final Runnable progressPoll = new Runnable() {
        @Override
        public void run() {
            if (!waitingForFirstPaint || webView == null) return;
            int p = webView.getProgress();
            loadingProgress.setProgress(Math.max(4, p));
            if (p >= 70) {
                onPagePainted();
                return;
            }
            mainHandler.postDelayed(this, 100);
        }
    };

    private WebView webView;
    private FrameLayout loadingOverlay;
    private LinearLayout loadingContent;
    private LinearLayout errorContent;
    private TextView errorReason;
    private ProgressBar loadingProgress;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * URL that a retry reloads. beginLoadWatch sets it, onPageStarted moves it along redirects
     * before the first paint, and showError overwrites it only with a non-empty URL.
     */
    private String failingUrl;
    private String initialUrl;
    /**
     * Starts true because the first load is being watched. onPagePainted and showError clear it,
     * and that stops progressPoll on its next tick.
     */
    private boolean waitingForFirstPaint = true;
    private boolean showingError;
    /**
     * Set by showError and cleared by any retry or paint. The network callback only acts while it
     * is true.
     */
    private boolean retryWhenOnline;
    /**
     * Limits automatic retries to one per failure streak: an automatic retry sets it, and only a
     * successful paint or a manual retry clears it.
     */
    private boolean autoRetryUsed;
    private boolean siteDark;
    /**
     * WebView media request waiting for the runtime permission dialog, resolved and cleared in
     * onRequestPermissionsResult.
     */
    private PermissionRequest pendingWebPermission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate so the bridge created there includes it.
        registerPlugin(MinutCallPlugin.class);
        // Remote WebView inspection is enabled only for debuggable builds, both globally and in
        // the Capacitor config.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debuggable);
        initialUrl = chooseInitialUrl(getIntent());
        // The config must be assigned before super.onCreate, because the bridge is built inside it
        // and getBridge() is only read afterwards. Navigation is limited to three hosts, and mixed
        // content is refused.
        config = new CapConfig.Builder(this)
                .setServerUrl(initialUrl)
                .setAllowNavigation(new String[]{
                        "panel.jalrotor.com",
                        "jalrotor.com",
                        "www.jalrotor.com"
                })
                .setAllowMixedContent(false)
                .setBackgroundColor("#FFFFFF")
                .setInitialFocus(true)
                .setResolveServiceWorkerRequests(true)
                .setLoggingEnabled(false)
                .setWebContentsDebuggingEnabled(debuggable)
                .create();
        // Starts a background lookup of the start host while the bridge is still being set up; the
        // result is discarded.
        warmDns(initialUrl);

        super.onCreate(savedInstanceState);
        // Without a bridge there is no WebView, so none of the overlay, clients or listeners are
        // installed.
        if (getBridge() == null) return;

        webView = getBridge().getWebView();
        // Runs before any client is attached so the bridge script is registered before the next
        // document starts.
        injectBridgeForAllOrigins(webView);
        configureWebView(webView);
        // The chrome client comes before the overlay and the web client, so permission requests
        // are filtered from the first page.
        webView.setWebChromeClient(new TrustedWebChromeClient(getBridge()));
        installLoadingOverlay(webView);
        // Installed through the bridge rather than directly on the WebView so Capacitor's own
        // routing still runs in super calls.
        getBridge().setWebViewClient(new ResilientWebViewClient(getBridge()));
        registerConnectivityRetry();
        Downloads.attach(this, webView);
        // Runs after each page load and injects two scripts. The theme script sets
        // window.__mwTheme so it attaches once per document. It then sends the page's data-theme
        // dark state to the MinutCall plugin's setTheme now and again whenever the attribute
        // changes, and swallows promise rejections.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                view.evaluateJavascript("(function(){if(window.__mwTheme||!window.Capacitor)return;"
                        + "window.__mwTheme=1;"
                        + "var r=document.documentElement,s=function(){"
                        + "Capacitor.nativePromise('MinutCall','setTheme',{dark:r.getAttribute('data-theme')==='dark'}).catch(function(){})};"
                        + "new MutationObserver(s).observe(r,{attributes:true,attributeFilter:['data-theme']});"
                        + "s();})()", null);
                view.evaluateJavascript(Downloads.BLOB_JS, null);
            }
        });

        // While the error card is up, back always closes the activity instead of walking the
        // history of a failed WebView.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (showingError) {
                    finish();
                    return;
                }
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        // Starts in the light theme until the page reports its own.
        applySiteTheme(false);

        // Arms the overlay, timeout and poll for the URL already handed to the bridge as server
        // URL.
        beginLoadWatch(initialUrl);
    }

    /**
     * Reads the bridge's private JS injector by reflection and registers its script as a
     * document-start script for three HTTPS origins, so pages there get the bridge even when
     * loaded by navigation. If the feature is unsupported or any reflective step throws, it
     * silently does nothing.
     */
    private void injectBridgeForAllOrigins(WebView webView) {
        try {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
            Method m = Bridge.class.getDeclaredMethod("getJSInjector");
            m.setAccessible(true);
            Object injector = m.invoke(getBridge());
            String script = (String) injector.getClass().getMethod("getScriptString").invoke(injector);
            Set<String> origins = new HashSet<>(Arrays.asList(
                    "https://panel.jalrotor.com",
                    "https://jalrotor.com",
                    "https://www.jalrotor.com"
            ));
            WebViewCompat.addDocumentStartJavaScript(webView, script, origins);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checked in order: a join action with an all-digit id, then a trusted recovery URL left by
     * onRenderProcessGone, then an answer action with a non-empty request id. Otherwise the public
     * site is used when CallNotifier reports an empty user, and the panel root when it does not. A
     * join id such as "12a" fails the digit check and falls through to the later cases.
     */
    private String chooseInitialUrl(Intent intent) {
        if (intent != null && "com.jalrotor.app.JOIN_CALL".equals(intent.getAction())) {
            String id = intent.getStringExtra("consultation_id");
            // The action is cleared even when the id is rejected, so the same Intent object does
            // not trigger the join again.
            intent.setAction(null);
            if (id != null && id.matches("[0-9]+")) {
                return "https://panel.jalrotor.com/client/consultation/" + id;
            }
        }
        // The extra is removed once used, so a later recreate without a crash does not reopen a
        // stale page.
        String recoveryUrl = intent == null ? null : intent.getStringExtra("com.jalrotor.app.RECOVERY_URL");
        if (isTrustedAppUrl(recoveryUrl)) {
            intent.removeExtra("com.jalrotor.app.RECOVERY_URL");
            return recoveryUrl;
        }
        if (intent != null && "com.jalrotor.app.ANSWER_CALL".equals(intent.getAction())) {
            String requestId = intent.getStringExtra("request_id");
            intent.setAction(null);
            if (requestId != null && !requestId.isEmpty()) {
                // The answered request id is passed to CallNotifier.end before the dashboard URL
                // is built, with the id URL-encoded into the query.
                CallNotifier.end(this, requestId);
                return "https://panel.jalrotor.com"
                        + "/provider/dashboard?answer_call="
                        + Uri.encode(requestId);
            }
        }
        return CallNotifier.currentUser(this).isEmpty()
                ? SITE
                : "https://panel.jalrotor.com";
    }

    /**
     * Exact, case-sensitive match on the "https" scheme and one of three hosts. Any other port or
     * path is accepted, and null, relative or other-host strings are rejected.
     */
    private boolean isTrustedAppUrl(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        return "https".equals(uri.getScheme()) && host != null && (
                "panel.jalrotor.com".equals(host)
                        || "jalrotor.com".equals(host)
                        || "www.jalrotor.com".equals(host)
        );
    }

    /**
     * File URLs get no access, mixed content is never allowed, and media may autoplay without a
     * user gesture. Safe Browsing is switched on only from API 26, where the setter exists.
     */
    private void configureWebView(WebView target) {
        target.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        target.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        WebSettings settings = target.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * Builds the overlay in code and adds it as a full-size sibling of the WebView in the same
     * parent, so it must run after the bridge has attached the WebView. It holds two stacked
     * panels, loading and error, and only one is visible at a time.
     */
    private void installLoadingOverlay(WebView target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        loadingOverlay = new FrameLayout(this);
        loadingOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.loading_background));
        // Being clickable and focusable keeps touches and focus from reaching the WebView
        // underneath while the overlay is shown.
        loadingOverlay.setClickable(true);
        loadingOverlay.setFocusable(true);

        loadingContent = new LinearLayout(this);
        loadingContent.setOrientation(LinearLayout.VERTICAL);
        loadingContent.setGravity(Gravity.CENTER);
        loadingContent.setPadding(dp(32), dp(24), dp(32), dp(24));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setContentDescription(getString(R.string.app_name));
        loadingContent.addView(logo, new LinearLayout.LayoutParams(dp(88), dp(88)));

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextColor(Color.rgb(24, 24, 27));
        title.setTextSize(25);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(14);
        loadingContent.addView(title, titleParams);

        loadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingProgress.setMax(100);
        loadingProgress.setProgress(4);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(210), dp(3));
        progressParams.topMargin = dp(28);
        loadingContent.addView(loadingProgress, progressParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        loadingOverlay.addView(loadingContent, contentParams);

        errorContent = new LinearLayout(this);
        errorContent.setOrientation(LinearLayout.VERTICAL);
        errorContent.setGravity(Gravity.CENTER);
        errorContent.setPadding(dp(28), dp(24), dp(28), dp(24));
        // The error panel is forced to right-to-left layout to match its text, whatever the device
        // locale.
        errorContent.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        errorContent.setVisibility(View.GONE);

        TextView errorTitle = new TextView(this);
        errorTitle.setText("بارگذاری انجام نشد");
        errorTitle.setTextColor(Color.rgb(24, 24, 27));
        errorTitle.setTextSize(21);
        errorTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        errorTitle.setGravity(Gravity.CENTER);
        errorContent.addView(errorTitle);

        errorReason = new TextView(this);
        errorReason.setTextColor(Color.rgb(82, 82, 91));
        errorReason.setTextSize(15);
        errorReason.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams reasonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reasonParams.topMargin = dp(10);
        errorContent.addView(errorReason, reasonParams);

        Button retry = new Button(this);
        retry.setText("تلاش مجدد");
        retry.setTextColor(Color.WHITE);
        retry.setAllCaps(false);
        retry.setBackground(roundedBackground(Color.rgb(37, 99, 235), 10));
        retry.setOnClickListener(v -> retryFailedLoad(false));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(dp(210), dp(48));
        retryParams.topMargin = dp(24);
        errorContent.addView(retry, retryParams);

        Button quit = new Button(this);
        quit.setText("خروج");
        quit.setTextColor(Color.rgb(63, 63, 70));
        quit.setAllCaps(false);
        quit.setBackground(roundedBackground(Color.rgb(228, 228, 231), 10));
        quit.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams quitParams = new LinearLayout.LayoutParams(dp(210), dp(48));
        quitParams.topMargin = dp(10);
        errorContent.addView(quit, quitParams);

        loadingOverlay.addView(errorContent, contentParams);
        parent.addView(loadingOverlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Raised above the WebView so it covers the page even though it was added last.
        loadingOverlay.bringToFront();
    }

    private GradientDrawable roundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Puts the overlay back into its loading state and replaces any pending timeout and poll with
     * fresh ones. Callers use it before each loadUrl so that exactly one timer pair is active.
     */
    private void beginLoadWatch(String url) {
        failingUrl = url;
        showingError = false;
        waitingForFirstPaint = true;
        // Cancelling the animation stops a running fade-out, so its end action cannot hide the
        // overlay again.
        loadingOverlay.animate().cancel();
        loadingOverlay.setAlpha(1f);
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingContent.setVisibility(View.VISIBLE);
        errorContent.setVisibility(View.GONE);
        loadingProgress.setProgress(4);
        mainHandler.removeCallbacks(loadTimeout);
        mainHandler.removeCallbacks(progressPoll);
        mainHandler.postDelayed(loadTimeout, LOAD_TIMEOUT_MS);
        mainHandler.post(progressPoll);
    }

    /**
     * Called from the progress poll, onPageCommitVisible and onPageFinished. The guard makes every
     * call after the first a no-op, and it ignores pages that arrive after an error is already
     * shown.
     */
    private void onPagePainted() {
        // Clearing the retry flags here means a paint ends the failure streak and re-enables one
        // automatic retry for the next failure.
        if (!waitingForFirstPaint || showingError) return;
        waitingForFirstPaint = false;
        retryWhenOnline = false;
        autoRetryUsed = false;
        mainHandler.removeCallbacks(loadTimeout);
        mainHandler.removeCallbacks(progressPoll);
        // Fades the overlay out over 220 ms. The end action checks showingError again, because an
        // error may have been raised during the fade.
        loadingOverlay.animate()
                .alpha(0f)
                .setDuration(220)
                .withEndAction(() -> {
                    if (!showingError) loadingOverlay.setVisibility(View.GONE);
                })
                .start();
    }

    /**
     * Does nothing once the activity is finishing or destroyed, or before the overlay exists. This
     * covers a late timeout or network callback.
     */
    private void showError(String reason, String url) {
        if (isFinishing() || isDestroyed() || loadingOverlay == null) return;
        // A null or empty URL, as from a timeout before any page started, keeps the earlier
        // failingUrl for the retry.
        if (url != null && !url.isEmpty()) failingUrl = url;
        // Stops the load so the page does not keep drawing behind the error card.
        webView.stopLoading();
        waitingForFirstPaint = false;
        showingError = true;
        // Arms the one-shot automatic retry that the network callback waits for.
        retryWhenOnline = true;
        mainHandler.removeCallbacks(loadTimeout);
        mainHandler.removeCallbacks(progressPoll);
        loadingOverlay.animate().cancel();
        loadingOverlay.setAlpha(1f);
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingContent.setVisibility(View.GONE);
        errorReason.setText(reason);
        errorContent.setVisibility(View.VISIBLE);
        loadingOverlay.bringToFront();
    }

    /**
     * Used both by the retry button (automatic false) and by the network callback (automatic
     * true). Passing false re-enables the one automatic retry for the next failure.
     */
    private void retryFailedLoad(boolean automatic) {
        if (webView == null) return;
        autoRetryUsed = automatic;
        retryWhenOnline = false;
        // Falls back to the start URL when no failing URL was ever recorded.
        String target = failingUrl == null || failingUrl.isEmpty()
                ? initialUrl
                : failingUrl;
        beginLoadWatch(target);
        webView.loadUrl(target);
    }

    /**
     * Returns true only when the active network reports both internet and validated capabilities.
     * It selects the offline or server-down message and gates the automatic retry.
     */
    private boolean hasValidatedInternet() {
        if (connectivityManager == null) return false;
        Network active = connectivityManager.getActiveNetwork();
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(active);
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Registration failures are swallowed and the callback is set to null, which tells onDestroy
     * not to unregister.
     */
    private void registerConnectivityRetry() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // onAvailable runs off the main thread, so the check and the retry are posted to
                // the main handler where the flags are owned.
                mainHandler.post(() -> {
                    // All three must hold: an error is showing, the single automatic retry is
                    // unused, and the new network has passed validation.
                    if (retryWhenOnline && !autoRetryUsed && hasValidatedInternet()) {
                        retryFailedLoad(true);
                    }
                });
            }
        };
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
            networkCallback = null;
        }
    }

    /**
     * Runs the lookup on a daemon thread so it never delays startup or keeps the process alive;
     * any failure is ignored. A URL without a host skips the lookup entirely.
     */
    private void warmDns(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) return;
        Thread thread = new Thread(() -> {
            try {
                InetAddress.getByName(host);
            } catch (Exception ignored) {
            }
        }, "jalrotor-dns");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Case-insensitive on both scheme and host, unlike isTrustedAppUrl. Null or non-HTTPS URIs are
     * rejected.
     */
    private boolean isTrustedWebOrigin(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        return "panel.jalrotor.com".equalsIgnoreCase(host)
                || "jalrotor.com".equalsIgnoreCase(host)
                || "www.jalrotor.com".equalsIgnoreCase(host);
    }

    /**
     * Accepts the payment host itself and any subdomain under it, over HTTPS only.
     */
    private boolean isPaymentOrigin(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        return host != null && (
                "shaparak.ir".equalsIgnoreCase(host)
                        || host.toLowerCase(Locale.ROOT).endsWith(".shaparak.ir")
        );
    }

    /**
     * Only these four schemes may leave the app through an external intent; others, such as
     * intent: or file:, are blocked.
     */
    private boolean isSafeExternalScheme(String scheme) {
        return "http".equalsIgnoreCase(scheme)
                || "https".equalsIgnoreCase(scheme)
                || "mailto".equalsIgnoreCase(scheme)
                || "tel".equalsIgnoreCase(scheme);
    }

    /**
     * Builds the multi-line error text: a reason picked from the primary SSL error code, the code
     * itself, the device's short date and time, whether automatic time is on, the Android release
     * and API level, and the WebView package version.
     */
    private String sslErrorText(SslError error) {
        String reason;
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID:
                reason = "گواهی هنوز معتبر نشده است";
                break;
            case SslError.SSL_EXPIRED:
                reason = "گواهی منقضی شده است";
                break;
            case SslError.SSL_IDMISMATCH:
                reason = "نام دامنه با گواهی سازگار نیست";
                break;
            case SslError.SSL_UNTRUSTED:
                reason = "زنجیرهٔ گواهی در این گوشی قابل اعتماد نیست";
                break;
            case SslError.SSL_DATE_INVALID:
                reason = "تاریخ گواهی یا ساعت گوشی نامعتبر است";
                break;
            default:
                reason = "گواهی امن نامعتبر است";
                break;
        }
        // A missing AUTO_TIME setting is reported as off.
        boolean autoTimeEnabled = false;
        try {
            autoTimeEnabled = Settings.Global.getInt(
                    getContentResolver(),
                    Settings.Global.AUTO_TIME
            ) == 1;
        } catch (Settings.SettingNotFoundException ignored) {
        }
        // WebView.getCurrentWebViewPackage exists only from API 26; older devices and a null
        // package both show the unknown label.
        String webViewVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            webViewVersion = webViewPackage == null ? "نامشخص" : webViewPackage.versionName;
        } else {
            webViewVersion = "نامشخص";
        }
        String deviceTime = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT
        ).format(new Date());
        return "اتصال امن برقرار نشد: " + reason
                + " (کد " + error.getPrimaryError() + ")."
                + "\nتاریخ و ساعت: " + deviceTime
                + " — تنظیم خودکار: " + (autoTimeEnabled ? "روشن" : "خاموش")
                + "\nAndroid " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ") — WebView " + webViewVersion
                + "\nساعت و تاریخ را خودکار کنید و Android System WebView/Chrome را به\u200cروز کنید.";
    }

    /**
     * Converts density-independent pixels to pixels with rounding: 10 dp at density 2.75 gives
     * 27.5, which becomes 28 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted to the decor view so the stored theme is applied again after the configuration
        // change has been processed.
        getWindow().getDecorView().post(() -> applySiteTheme(siteDark));
    }

    /**
     * Package-private so other classes in the package can call it. It stores the flag for later
     * reapplication, paints window and WebView black or white, and uses dark bar icons on the
     * light background and light icons on the dark one.
     */
    void applySiteTheme(boolean dark) {
        siteDark = dark;
        int color = dark ? Color.BLACK : Color.WHITE;
        getWindow().getDecorView().setBackgroundColor(color);
        if (webView != null) webView.setBackgroundColor(color);
        WindowInsetsControllerCompat styler = WindowCompat.getInsetsController(
                getWindow(),
                getWindow().getDecorView()
        );
        styler.setAppearanceLightStatusBars(!dark);
        styler.setAppearanceLightNavigationBars(!dark);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a join or answer action arriving while the activity is alive; other intents are
        // ignored, and so are intents that arrive before a WebView exists.
        if (intent != null && "com.jalrotor.app.JOIN_CALL".equals(intent.getAction()) && webView != null) {
            String id = intent.getStringExtra("consultation_id");
            intent.setAction(null);
            if (id == null || !id.matches("[0-9]+")) return;
            String path = "/client/consultation/" + id;
            // Skips the reload when the WebView is already on that consultation path, so a
            // repeated join does not interrupt a page in use. A null current URL is treated as an
            // empty path.
            if (!path.equals(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()).getPath())) {
                String url = "https://panel.jalrotor.com" + path;
                beginLoadWatch(url);
                webView.loadUrl(url);
            }
        } else if (intent != null && "com.jalrotor.app.ANSWER_CALL".equals(intent.getAction()) && webView != null) {
            String requestId = intent.getStringExtra("request_id");
            intent.setAction(null);
            // The action is already cleared, so an empty id simply ends handling. Unlike the join
            // case, an answer always reloads the dashboard.
            if (requestId == null || requestId.isEmpty()) return;
            CallNotifier.end(this, requestId);
            String url = "https://panel.jalrotor.com"
                    + "/provider/dashboard?answer_call="
                    + Uri.encode(requestId);
            beginLoadWatch(url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the timeout, poll and any posted retry or recreate, so none of them touch views
        // after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Resumes the stored WebView media request. It checks each resource's current runtime
        // permission instead of grantResults, so permissions that were already held also count.
        if (requestCode == WEB_PERMISSION_CODE && pendingWebPermission != null) {
            PermissionRequest request = pendingWebPermission;
            pendingWebPermission = null;
            List<String> granted = new ArrayList<>();
            // Only audio and video resources reach this point, so every non-audio resource maps to
            // the camera permission.
            for (String resource : request.getResources()) {
                String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                        ? Manifest.permission.RECORD_AUDIO
                        : Manifest.permission.CAMERA;
                if (ContextCompat.checkSelfPermission(this, permission)
                        == PackageManager.PERMISSION_GRANTED) {
                    granted.add(resource);
                }
            }
            // Grants only the resources whose permission is now held, so a user who allows the
            // microphone but not the camera gets audio only. If none are held, the request is
            // denied.
            if (granted.isEmpty()) request.deny();
            else request.grant(granted.toArray(new String[0]));
            return;
        }
        // For request code 4202, a denied first result where the system will no longer show a
        // rationale for microphone access leads to the app details screen via AppSetupHelper.
        if (requestCode != 4202 || grantResults.length == 0) return;
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) return;
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.RECORD_AUDIO
        )) {
            AppSetupHelper.openAppDetails(this);
        }
    }

    void checkCallPermissions() {
    }

    /**
     * Allows page media capture only for the trusted origins plus one separate HTTPS meeting host,
     * and only for audio or video.
     */
    private final class TrustedWebChromeClient extends BridgeWebChromeClient {
        TrustedWebChromeClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin();
            // The meeting host must be matched here because isTrustedWebOrigin does not include
            // it.
            boolean trustedMeet = origin != null
                    && "https".equalsIgnoreCase(origin.getScheme())
                    && "meet.jalrotor.com".equalsIgnoreCase(origin.getHost());
            if (!trustedMeet && !isTrustedWebOrigin(origin)) {
                request.deny();
                return;
            }
            // One resource that is neither audio nor video capture denies the whole request,
            // including any media resources in it.
            for (String resource : request.getResources()) {
                if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                        && !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    request.deny();
                    return;
                }
            }
            // Collects only the runtime permissions not yet held. If none are missing, the request
            // is granted at once; otherwise it is parked in pendingWebPermission until the dialog
            // returns.
            List<String> missing = new ArrayList<>();
            for (String resource : request.getResources()) {
                String permission = PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                        ? Manifest.permission.RECORD_AUDIO
                        : Manifest.permission.CAMERA;
                if (ContextCompat.checkSelfPermission(MainActivity.this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) request.grant(request.getResources());
            else {
                pendingWebPermission = request;
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        missing.toArray(new String[0]),
                        WEB_PERMISSION_CODE
                );
            }
        }
    }

    /**
     * Adds navigation routing, load-state tracking, session clearing on login or logout pages,
     * error reporting and renderer crash recovery on top of the bridge client.
     */
    private final class ResilientWebViewClient extends BridgeWebViewClient {
        ResilientWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Trusted hosts go through the bridge's own handling.
            if (isTrustedWebOrigin(uri)) return super.shouldOverrideUrlLoading(view, request);
            // Payment pages return false, so they load inside the WebView.
            if (isPaymentOrigin(uri)) return false;
            // Returning true for any other scheme blocks the navigation without leaving the app.
            if (!isSafeExternalScheme(uri.getScheme())) return true;
            try {
                // Remaining http, https, mailto and tel links open in another app. If no app can
                // handle them, nothing happens, but the WebView still does not navigate.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Only before the first paint does failingUrl follow redirects, so a retry reloads
            // where the failed load actually went.
            if (waitingForFirstPaint) failingUrl = url;
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            // Opening the panel's login page or any path starting with logout clears the stored
            // session through CallNotifier.
            if ("panel.jalrotor.com".equalsIgnoreCase(uri.getHost())
                    && ("/login".equals(path)
                    || (path != null && path.startsWith("/logout")))) {
                CallNotifier.clearSession(MainActivity.this);
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // Whichever of commit-visible, finished or the poll comes first hides the overlay; the
            // later ones are no-ops.
            onPagePainted();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onPagePainted();
        }

        @Override
        public void onReceivedError(
                WebView view,
                WebResourceRequest request,
                WebResourceError error
        ) {
            super.onReceivedError(view, request, error);
            // Errors in subresources and frames are ignored; only a main-frame failure replaces
            // the page with the error card.
            if (!request.isForMainFrame()) return;

            // A failed TLS handshake gets its own message with the error code instead of the
            // generic connection text.
            if (error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
                showError(
                        "مذاکرهٔ اتصال امن شکست خورد. ساعت گوشی و به\u200cروزبودن Android System WebView/Chrome را بررسی کنید."
                                + " (کد " + error.getErrorCode() + ")",
                        request.getUrl().toString()
                );
                return;
            }

            // Validated internet points to a server problem; anything else is reported as no
            // connection.
            String reason = hasValidatedInternet()
                    ? "سرور در دسترس نیست. لطفاً دوباره تلاش کنید."
                    : "اتصال اینترنت برقرار نیست.";
            showError(reason, request.getUrl().toString());
        }

        @Override
        public void onReceivedHttpError(
                WebView view,
                WebResourceRequest request,
                WebResourceResponse errorResponse
        ) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only main-frame 5xx responses count, so a 404 page, for example, is still shown as
            // the site rendered it.
            if (!request.isForMainFrame() || errorResponse.getStatusCode() < 500) return;
            showError("سرور موقتاً در دسترس نیست.", request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // An untrusted certificate is never accepted. The error is shown only for the same host
            // as the current page.
            handler.cancel();
            // Compares the failing URL's host with the host of the WebView's current URL. When the
            // WebView has no URL yet, the current host is null, the check fails, and no error card
            // is shown.
            Uri failed = Uri.parse(error.getUrl());
            Uri current = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
            if (failed.getHost() == null || !failed.getHost().equalsIgnoreCase(current.getHost())) {
                return;
            }
            showError(sslErrorText(error), error.getUrl());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Falls back to the start URL when the crashed WebView reports no URL.
            String lastUrl = view.getUrl();
            if (lastUrl == null || lastUrl.isEmpty()) lastUrl = initialUrl;

            // The URL is stored on the activity's own intent so that chooseInitialUrl reads it
            // again after recreate.
            getIntent().putExtra("com.jalrotor.app.RECOVERY_URL", lastUrl);
            ViewGroup parent = (ViewGroup) view.getParent();
            // The dead WebView is detached from its parent before the activity is rebuilt.
            if (parent != null) parent.removeView(view);

            // Recreate is posted rather than called inside the callback. Returning true tells
            // WebView the crash was handled, so the app process keeps running.
            mainHandler.post(MainActivity.this::recreate);
            return true;
        }
    }
}
