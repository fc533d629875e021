/*
 * Wraps a web portal in stacked WebViews. A JSON config is fetched on a single worker thread. Back
 * on the main thread, a WebView proxy override is applied, either directly or through a local SSH
 * tunnel, and then the configured start URL loads. Popup windows become new WebViews pushed onto a
 * stack whose top is the visible `webView`, and back presses or window closes pop them. Non-web
 * links are handed to other apps, and a flag plus an 8-second window then keep the loading overlay
 * hidden when the user returns.
 */
package com.galdarel.webshell;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Base endpoint; fetchConfig appends a `t=` timestamp, joined with `&` if this already holds a
     * `?`, otherwise with `?`.
     */
    private static final String CONFIG_URL = "https://config-service.example/api/config";
    /**
     * Minimum age, in ms, of the last config fetch before onResume fetches again; measured from
     * when loadRemoteConfig started, not when it finished.
     */
    private static final long REFRESH_INTERVAL_MS = 10_000L;
    /**
     * Loaded when the config fetch throws, and used as the startUrl default when the JSON has
     * none.
     */
    private static final String FALLBACK_URL = "https://portal.example/login";

    /**
     * Infinite reversing scale animation of the loading fill; cancelled in onDestroy.
     */
    private ObjectAnimator loadingAnimator;
    private FrameLayout loadingOverlay;
    private View loadingFill;
    private TextView messageView;
    private Typeface promptTypeface;
    /**
     * Holds every stacked WebView; each new tab is added last, so it draws above the earlier ones.
     */
    private FrameLayout webContainer;

    /**
     * The top-of-stack WebView that loadUrl and back navigation act on; reassigned whenever a tab
     * opens or closes.
     */
    private WebView webView;

    /**
     * One thread, so config fetches and SSH tunnel starts run one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lets ProxyController completion callbacks run on the main thread, where they may touch
     * views.
     */
    private final Executor mainExecutor = command -> mainHandler.post(command);
    /**
     * push and peek both use the head, so peek returns the newest tab while the first WebView
     * stays at the bottom.
     */
    private final ArrayDeque<WebView> webViewStack = new ArrayDeque<>();
    private final SshTunnelManager sshTunnelManager = new SshTunnelManager();
    /**
     * Wall-clock time the last config fetch began; read only by onResume.
     */
    private long lastConfigLoadedAt = 0L;
    /**
     * Until this time, showLoading and progress callbacks hide the overlay instead of showing it.
     */
    private long suppressLoadingUntilMs = 0L;
    /**
     * Set on launching another app, so the next onResume only hides the overlay and does not
     * refetch.
     */
    private boolean externalActivityOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must exist first, because loadRemoteConfig calls showLoading, which uses
        // messageView and loadingOverlay.
        createLayout();
        loadRemoteConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from an external app clears the flag and skips the refresh, which would
        // otherwise reload the start URL over the current page.
        if (externalActivityOpened) {
            externalActivityOpened = false;
            hideLoading();
            return;
        }

        // Example: onCreate at time T sets lastConfigLoadedAt to T, so the first onResume a few ms
        // later does nothing; a resume at T+15000 refetches and reloads.
        if (System.currentTimeMillis() - lastConfigLoadedAt > REFRESH_INTERVAL_MS) {
            loadRemoteConfig();
        }
    }

    @Override
    public void onBackPressed() {
        // Popup tabs are closed before any history is walked, so only the base WebView navigates
        // back, and the activity finishes last.
        if (webViewStack.size() > 1) {
            closeCurrentTab();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys every stacked tab, the base one included, before the tunnel, animator and
        // worker are stopped.
        for (WebView stackedWebView : webViewStack) {
            stackedWebView.destroy();
        }
        sshTunnelManager.stop();
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        worker.shutdownNow();
        super.onDestroy();
    }

    // ══════════════════════════════════════════
    //  UI
    // ══════════════════════════════════════════

    private void createLayout() {
        FrameLayout root = new FrameLayout(this);

        webContainer = new FrameLayout(this);
        // WebViews live in webContainer, and the overlay is added to root afterwards, so it stays
        // above tabs added to the container later.
        root.addView(webContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        webView = createWebView();
        // The base WebView is pushed first and is never removed by closeTab.
        webViewStack.push(webView);
        webContainer.addView(webView, fullScreenParams());

        loadingOverlay = createLoadingOverlay();
        root.addView(loadingOverlay, fullScreenParams());
        startLoadingAnimation();

        setContentView(root);
    }

    /**
     * Builds a centered column of logo, rounded progress bar and message on the gradient
     * background, and stores loadingFill and messageView in fields for later updates.
     */
    private FrameLayout createLoadingOverlay() {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackground(createLoadingBackground());

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(28), dp(28), dp(28), dp(28));

        ImageView logoView = new ImageView(this);
        logoView.setImageResource(R.drawable.loading_logo);
        logoView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(220), dp(220));
        logoParams.bottomMargin = dp(24);
        content.addView(logoView, logoParams);

        FrameLayout loadingBar = new FrameLayout(this);
        GradientDrawable loadingBarBackground = new GradientDrawable();
        loadingBarBackground.setColor(Color.TRANSPARENT);
        // A 999dp radius exceeds half of the 12dp bar height, so both ends are fully rounded.
        loadingBarBackground.setCornerRadius(dp(999));
        loadingBarBackground.setStroke(dp(1), Color.parseColor("#eaca8b"));
        loadingBar.setBackground(loadingBarBackground);
        loadingBar.setPadding(dp(3), dp(3), dp(3), dp(3));

        loadingFill = new View(this);
        GradientDrawable fillDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor("#f8e2aa"), Color.parseColor("#eaca8b")});
        fillDrawable.setCornerRadius(dp(999));
        loadingFill.setBackground(fillDrawable);
        // With the pivot at x=0, scaling grows the fill from its left edge; 0.2 is its width
        // before the animator runs.
        loadingFill.setPivotX(0f);
        loadingFill.setScaleX(0.2f);

        loadingBar.addView(loadingFill, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams loadingBarParams = new LinearLayout.LayoutParams(dp(240), dp(12));
        loadingBarParams.bottomMargin = dp(18);
        content.addView(loadingBar, loadingBarParams);

        messageView = new TextView(this);
        messageView.setTextColor(Color.parseColor("#f8e2aa"));
        messageView.setTextSize(15);
        messageView.setTypeface(getPromptTypeface());
        messageView.setGravity(Gravity.CENTER);
        messageView.setText("กำลังโหลด...");
        content.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        overlay.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        return overlay;
    }

    private GradientDrawable createLoadingBackground() {
        return new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.parseColor("#a51213"), Color.parseColor("#760c0e")});
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 28 becomes 77.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Loads the font asset once; if loading throws, the system sans-serif is cached instead, so
     * the asset is not retried.
     */
    private Typeface getPromptTypeface() {
        if (promptTypeface == null) {
            try {
                promptTypeface = Typeface.createFromAsset(getAssets(), "fonts/Prompt-Regular.ttf");
            } catch (Exception e) {
                promptTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
            }
        }
        return promptTypeface;
    }

    private void startLoadingAnimation() {
        // Scales the fill from 0.18 to 1 over 950 ms and back, forever; showLoading restarts it
        // only if it is not already started.
        loadingAnimator = ObjectAnimator.ofFloat(loadingFill, View.SCALE_X, 0.18f, 1f);
        loadingAnimator.setDuration(950);
        loadingAnimator.setRepeatMode(ValueAnimator.REVERSE);
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.start();
    }

    private WebView createWebView() {
        WebView newWebView = new WebView(this);
        configureWebView(newWebView);
        return newWebView;
    }

    private FrameLayout.LayoutParams fullScreenParams() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Base tabs and popup tabs get identical settings and clients, so a popup can open further
     * popups.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView targetWebView) {
        WebSettings settings = targetWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Together with multiple-window support below, this routes a page's window.open through
        // onCreateWindow.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        // HTTPS pages may not load HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // External links are handed off, closing the calling tab if it is not the current webView;
        // every other URL is loaded in the same view. Returning true stops the WebView from
        // loading on its own.
        targetWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (openExternalUrlIfNeeded(url)) {
                    if (view != webView) {
                        closeTab(view);
                    }
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (openExternalUrlIfNeeded(url)) {
                    if (view != webView) {
                        closeTab(view);
                    }
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        });

        targetWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Within the suppression window the overlay stays hidden even mid-load; otherwise
                // it shows until progress reaches 100.
                if (shouldSuppressLoading()) {
                    hideLoading();
                } else if (newProgress >= 100) {
                    hideLoading();
                } else {
                    showLoading("กำลังโหลดหน้าเว็บ...");
                }
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit test's extra is the link target under the touch, if any. It is used to
                // check for external links before a tab is made.
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                if (hitTestResult != null && hitTestResult.getExtra() != null) {
                    String targetUrl = hitTestResult.getExtra();
                    if (openExternalUrlIfNeeded(targetUrl)) {
                        // Returning false declines the window, because the link already went to
                        // another app.
                        return false;
                    }
                }

                // The new tab is pushed, drawn above the others and made current before it is
                // handed back to the WebView.
                WebView newTab = createWebView();
                newTab.setVisibility(View.VISIBLE);
                webViewStack.push(newTab);
                webContainer.addView(newTab, fullScreenParams());
                webView = newTab;

                // Sending the transport message is what attaches the new WebView to the page's
                // window request.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newTab);
                resultMsg.sendToTarget();

                // When the hit test gave a URL, it is also loaded directly in the new tab.
                if (hitTestResult != null && hitTestResult.getExtra() != null) {
                    newTab.loadUrl(hitTestResult.getExtra());
                }
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // Triggered by window.close(); closeTab ignores it when only one tab remains.
                closeTab(window);
            }
        });
    }

    // ══════════════════════════════════════════
    //  CONFIG FETCH
    // ══════════════════════════════════════════

    private void loadRemoteConfig() {
        showLoading("กำลังโหลดการตั้งค่า...");
        // The timestamp is set before the fetch, so a slow or failed fetch still counts toward the
        // refresh interval.
        lastConfigLoadedAt = System.currentTimeMillis();

        // Network work runs on the worker, and results are posted to the main thread because
        // applyConfig and loadUrl touch views. Any exception loads FALLBACK_URL and leaves the
        // proxy as it was.
        worker.execute(() -> {
            try {
                AppConfig config = fetchConfig();
                mainHandler.post(() -> applyConfig(config));
            } catch (Exception e) {
                // ถ้าดึง config ไม่ได้ → fallback ใช้ URL เริ่มต้น
                mainHandler.post(() -> loadUrl(FALLBACK_URL));
            }
        });
    }

    /**
     * Blocking call that must run on the worker thread.
     */
    private AppConfig fetchConfig() throws Exception {
        if (CONFIG_URL.contains("YOUR_BACKEND_DOMAIN")) {
            // ยังไม่ได้ตั้ง backend → ใช้ config เริ่มต้นทันที
            return AppConfig.defaultConfig();
        }

        String separator = CONFIG_URL.contains("?") ? "&" : "?";
        // Example: a request at time 12345 goes to `.../api/config?t=12345`, giving each request a
        // distinct URL.
        URL url = new URL(CONFIG_URL + separator + "t=" + System.currentTimeMillis());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");

        int status = connection.getResponseCode();
        // For non-2xx codes the body comes from the error stream; it is read and the connection
        // closed before the exception is thrown.
        InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
        String body = readAll(stream);
        connection.disconnect();

        if (status < 200 || status >= 300) {
            throw new IllegalStateException("Config request failed: " + status);
        }

        JSONObject json = new JSONObject(body);
        // Starts from the defaults and overwrites only what the JSON supplies; without a `proxy`
        // object the default proxy fields are kept.
        AppConfig config = AppConfig.defaultConfig();
        config.startUrl = json.optString("startUrl", FALLBACK_URL);

        JSONObject proxy = json.optJSONObject("proxy");
        if (proxy != null) {
            config.proxyEnabled = proxy.optBoolean("enabled", false);
            // The type falls back to `scheme`, then to `http`; for example `{"scheme":"socks5"}`
            // yields type socks5.
            config.proxyType    = proxy.optString("type", proxy.optString("scheme", "http"));
            config.proxyScheme  = proxy.optString("scheme", "http");
            config.proxyHost    = proxy.optString("host", "");
            config.proxyPort    = proxy.optInt("port", 0);
            config.proxyAccount = proxy.optString("account", "");
            config.proxyPassword = proxy.optString("password", "");
            config.proxyRaw     = proxy.optString("raw", "");

            JSONArray bypassRules = proxy.optJSONArray("bypassRules");
            if (bypassRules != null) {
                // Entries keep their order; blank ones are filtered later in setProxyRule.
                for (int i = 0; i < bypassRules.length(); i++) {
                    config.bypassRules.add(bypassRules.optString(i));
                }
            }
        }
        return config;
    }

    // ══════════════════════════════════════════
    //  APPLY CONFIG
    // ══════════════════════════════════════════

    private void applyConfig(AppConfig config) {
        // An invalid start URL leaves an error message on the overlay and changes neither the
        // proxy nor the page.
        if (!isValidHttpUrl(config.startUrl)) {
            showLoading("URL ในระบบหลังบ้านไม่ถูกต้อง");
            return;
        }

        // In both branches the start URL loads only after the proxy change has finished. Without a
        // proxy, any running tunnel is stopped first.
        if (config.proxyEnabled && config.canUseProxy()) {
            applyProxy(config, () -> loadUrl(config.startUrl));
        } else {
            sshTunnelManager.stop();
            clearProxy(() -> loadUrl(config.startUrl));
        }
    }

    /**
     * ตั้ง proxy override ผ่าน ProxyController
     * - ssh: เปิด tunnel ในเครื่องก่อน แล้วใช้ 127.0.0.1:localPort เป็น proxy
     * - แบบอื่น: ใช้ host:port จาก config โดยตรง
     */
    private void applyProxy(AppConfig config, Runnable onReady) {
        String proxyType = config.normalizedProxyType();

        if ("ssh".equals(proxyType)) {
            showLoading("กำลังเชื่อมต่อ SSH proxy...");
            worker.execute(() -> {
                try {
                    int localPort = sshTunnelManager.start(config);
                    String proxyRule = "http://127.0.0.1:" + localPort;
                    mainHandler.post(() -> setProxyRule(proxyRule, config, onReady));
                } catch (Exception e) {
                    // On tunnel failure the proxy is cleared and the start URL still loads;
                    // loadUrl then replaces the error message with its own.
                    mainHandler.post(() -> {
                        showLoading("เชื่อมต่อ SSH proxy ไม่สำเร็จ");
                        clearProxy(onReady);
                    });
                }
            });
            return;
        }

        sshTunnelManager.stop();
        setProxyRule(proxyType + "://" + config.proxyHost + ":" + config.proxyPort, config, onReady);
    }

    /** ตั้ง proxy rule ด้วย ProxyConfig + ProxyController */
    private void setProxyRule(String proxyRule, AppConfig config, Runnable onReady) {
        // Without proxy-override support, the page loads with no proxy and bypass rules are
        // ignored.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            onReady.run();
            return;
        }

        ProxyConfig.Builder builder = new ProxyConfig.Builder().addProxyRule(proxyRule);
        for (String rule : config.bypassRules) {
            // Null and blank rules are skipped, and the rest are trimmed.
            if (rule != null && !rule.trim().isEmpty()) {
                builder.addBypassRule(rule.trim());
            }
        }

        // The override applies to all of the app's WebViews, and onReady runs on the main thread
        // once it takes effect.
        ProxyController.getInstance().setProxyOverride(
                builder.build(),
                mainExecutor,
                onReady
        );
    }

    /** ยกเลิก proxy override กรณี config ไม่ใช้ proxy */
    private void clearProxy(Runnable onReady) {
        // Same fallback as setProxyRule: without support, continue at once.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            onReady.run();
            return;
        }
        ProxyController.getInstance().clearProxyOverride(mainExecutor, onReady);
    }

    // ══════════════════════════════════════════
    //  WEBVIEW HELPERS
    // ══════════════════════════════════════════

    private void loadUrl(String url) {
        // Loads into the current top tab. An external URL is handed off instead, and the overlay
        // is hidden.
        if (openExternalUrlIfNeeded(url)) {
            hideLoading();
            return;
        }

        showLoading("กำลังโหลดหน้าเว็บ...");
        webView.loadUrl(url);
    }

    /**
     * Returns true when the URL was consumed, either handed to an app or answered with an error
     * message, and false when the WebView should load it. WhatsApp is checked before http/https,
     * so https WhatsApp links go to the app.
     */
    private boolean openExternalUrlIfNeeded(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }

        if (isWhatsAppUrl(url)) {
            hideLoading();
            return openWhatsAppUrl(url);
        }

        if (isWebUrl(url)) {
            return false;
        }

        hideLoading();
        if (url.startsWith("intent://")) {
            return openIntentUrl(url);
        }
        // Schemes such as tel: or mailto: go to any matching app; if none exists, false lets the
        // WebView try the URL.
        return openActionView(url);
    }

    private boolean openIntentUrl(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector leaves the target to implicit resolution among
            // browsable handlers.
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                startActivity(intent);
                markExternalActivityOpened();
                hideLoading();
                return true;
            } catch (ActivityNotFoundException e) {
                // With no handler, an http/https `browser_fallback_url` extra is loaded in place.
                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                if (fallbackUrl != null && isWebUrl(fallbackUrl)) {
                    loadUrl(fallbackUrl);
                    return true;
                }
                showLoading("ไม่พบแอพที่รองรับลิงก์นี้");
            }
        } catch (Exception e) {
            showLoading("เปิดลิงก์นี้ไม่ได้");
        }
        return true;
    }

    /**
     * Tries, in order: the deep link in the consumer app, then in the business app, then the raw
     * URL in each app, then a wa.me link in any handler. If all fail, a message is shown and true
     * is still returned.
     */
    private boolean openWhatsAppUrl(String url) {
        String whatsappDeepLink = buildWhatsAppDeepLink(url);
        if (whatsappDeepLink != null && openWhatsAppPackage(whatsappDeepLink, "com.whatsapp")) {
            hideLoading();
            return true;
        }
        if (whatsappDeepLink != null && openWhatsAppPackage(whatsappDeepLink, "com.whatsapp.w4b")) {
            hideLoading();
            return true;
        }

        if (openWhatsAppPackage(url, "com.whatsapp")) {
            hideLoading();
            return true;
        }
        if (openWhatsAppPackage(url, "com.whatsapp.w4b")) {
            hideLoading();
            return true;
        }

        String webFallbackUrl = buildWhatsAppWebFallback(url);
        if (webFallbackUrl != null && openActionView(webFallbackUrl)) {
            hideLoading();
            return true;
        }

        showLoading("ไม่พบ WhatsApp ในเครื่องนี้");
        return true;
    }

    /**
     * setPackage limits resolution to that one app. Any failure returns false so the caller tries
     * the next option; callers hide the overlay.
     */
    private boolean openWhatsAppPackage(String url, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage(packageName);
            startActivity(intent);
            markExternalActivityOpened();
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing handler returns false so callers can fall back; other errors show a message and
     * count as handled.
     */
    private boolean openActionView(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            markExternalActivityOpened();
            hideLoading();
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            showLoading("เปิดลิงก์นี้ไม่ได้");
            return true;
        }
    }

    private String buildWhatsAppWebFallback(String url) {
        try {
            Uri uri = Uri.parse(url);
            String phone = uri.getQueryParameter("phone");
            String text = uri.getQueryParameter("text");

            if ((phone == null || phone.trim().isEmpty()) && "wa.me".equalsIgnoreCase(uri.getHost())) {
                phone = uri.getPath() != null ? uri.getPath().replace("/", "") : "";
            }

            if (phone == null || phone.trim().isEmpty()) {
                return null;
            }

            StringBuilder builder = new StringBuilder("https://wa.me/").append(phone.trim());
            if (text != null && !text.trim().isEmpty()) {
                builder.append("?text=").append(URLEncoder.encode(text.trim(), "UTF-8"));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private String buildWhatsAppDeepLink(String url) {
        try {
            Uri uri = Uri.parse(url);
            // URLs already in the whatsapp: scheme pass through unchanged.
            if ("whatsapp".equalsIgnoreCase(uri.getScheme())) {
                return url;
            }

            String phone = uri.getQueryParameter("phone");
            String text = uri.getQueryParameter("text");

            if ((phone == null || phone.trim().isEmpty()) && "wa.me".equalsIgnoreCase(uri.getHost())) {
                phone = uri.getPath() != null ? uri.getPath().replace("/", "") : "";
            }

            StringBuilder builder = new StringBuilder("whatsapp://send");
            boolean hasQuery = false;
            if (phone != null && !phone.trim().isEmpty()) {
                builder.append("?phone=").append(phone.trim());
                hasQuery = true;
            }
            if (text != null && !text.trim().isEmpty()) {
                builder.append(hasQuery ? "&" : "?")
                        .append("text=")
                        .append(URLEncoder.encode(text.trim(), "UTF-8"));
            }
            return builder.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private void closeCurrentTab() {
        closeTab(webView);
    }

    private void closeTab(WebView targetWebView) {
        // Null is ignored, and the last remaining tab is never closed.
        if (targetWebView == null || webViewStack.size() <= 1) {
            return;
        }

        // Removes the tab wherever it sits in the stack; the top of what remains becomes webView.
        webViewStack.remove(targetWebView);
        webContainer.removeView(targetWebView);
        targetWebView.destroy();
        webView = webViewStack.peek();
    }

    private void showLoading(String message) {
        // Inside the suppression window any request to show becomes a hide.
        if (shouldSuppressLoading()) {
            hideLoading();
            return;
        }

        messageView.setText(message);
        loadingOverlay.setVisibility(View.VISIBLE);
        // Restarts the animator only if it is stopped; hideLoading leaves it running.
        if (loadingAnimator != null && !loadingAnimator.isStarted()) {
            loadingAnimator.start();
        }
    }

    private void hideLoading() {
        loadingOverlay.setVisibility(View.GONE);
    }

    private void markExternalActivityOpened() {
        externalActivityOpened = true;
        // For 8 s after an app launch, page progress and status messages cannot bring the overlay
        // back.
        suppressLoadingUntilMs = System.currentTimeMillis() + 8_000L;
    }

    private boolean shouldSuppressLoading() {
        return System.currentTimeMillis() < suppressLoadingUntilMs;
    }

    /**
     * Also requires a host, so an opaque value such as `https:foo` is rejected.
     */
    private boolean isValidHttpUrl(String value) {
        if (!isWebUrl(value)) {
            return false;
        }
        Uri uri = Uri.parse(value);
        return uri.getHost() != null;
    }

    private boolean isWebUrl(String value) {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        // The scheme comparison ignores case; the host is not checked here.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private boolean isWhatsAppUrl(String value) {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        String host = uri.getHost();

        if ("whatsapp".equalsIgnoreCase(scheme)) {
            return true;
        }
        if (host == null) {
            return false;
        }

        // The host is lowercased, so `WA.ME` matches; subdomains of wa.me and whatsapp.com also
        // match.
        String normalizedHost = host.toLowerCase();
        return "wa.me".equals(normalizedHost)
                || normalizedHost.endsWith(".wa.me")
                || "api.whatsapp.com".equals(normalizedHost)
                || "web.whatsapp.com".equals(normalizedHost)
                || normalizedHost.endsWith(".whatsapp.com");
    }

    /** อ่าน InputStream ทั้งหมดเป็น String (ใช้กับ response จาก config API เท่านั้น) */
    private String readAll(InputStream stream) throws Exception {
        // A null stream gives an empty string.
        if (stream == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped when lines are joined.
                builder.append(line);
            }
        }
        return builder.toString();
    }
}
