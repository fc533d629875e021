// Stand-in for androidx.webkit.ProxyController (androidx.webkit is served by no reachable registry):
// keeps the proxy override that the app sets, for whoever plays the WebView to read, clears it, and
// runs each listener on the executor it is given.
package androidx.webkit;

import java.util.concurrent.Executor;

public final class ProxyController {
    private static final ProxyController INSTANCE = new ProxyController();

    private volatile ProxyConfig proxyOverride;

    private ProxyController() {
    }

    public static ProxyController getInstance() {
        return INSTANCE;
    }

    public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
        proxyOverride = proxyConfig;
        executor.execute(listener);
    }

    public void clearProxyOverride(Executor executor, Runnable listener) {
        proxyOverride = null;
        executor.execute(listener);
    }

    /** The override in force, or null when the WebView connects directly. */
    public ProxyConfig getProxyOverride() {
        return proxyOverride;
    }
}
