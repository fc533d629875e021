// Stand-in for androidx.webkit.WebViewFeature (androidx.webkit is served by no reachable registry):
// the WebView played here supports the proxy override, the one feature the app asks about.
package androidx.webkit;

public final class WebViewFeature {
    public static final String PROXY_OVERRIDE = "PROXY_OVERRIDE";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        return PROXY_OVERRIDE.equals(feature);
    }
}
