package com.galdarel.webshell;

import android.webkit.WebView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric standing for the phone: MainActivity loads and applies its settings
 * from the config service (-Dconfig.service=host:port), then this plays the WebView for the top page,
 * fetching it through the proxy override in force, and prints what the user would see.
 * Run: mvn -q test -Dtest=Launch -Dconfig.service=127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        MainActivity activity = Shell.start().get();
        Shell.settle(activity);
        ProxyConfig override = ProxyController.getInstance().getProxyOverride();
        System.out.println("proxy override: " + (override == null ? "none"
                : override.getProxyRules() + ", bypass " + override.getBypassRules()));
        WebView page = Shell.topWebView(activity);
        String url = Shell.loadedUrl(activity);
        System.out.println("WebView URL: " + url);
        if (url != null) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxyFor(override, url));
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                System.out.println("page status: " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                System.out.println("page failed: " + e);
            }
            page.getWebChromeClient().onProgressChanged(page, 100);
        }
        System.out.println("loading overlay: " + (Shell.overlayShown(activity)
                ? "shown, \"" + Shell.message(activity).getText() + "\"" : "hidden"));
    }

    /** The proxy the WebView would use for url under the override: socks5 rules as SOCKS, others as HTTP. */
    private static Proxy proxyFor(ProxyConfig override, String url) {
        if (override == null || override.getBypassRules().contains(URI.create(url).getHost())) {
            return Proxy.NO_PROXY;
        }
        URI rule = URI.create(override.getProxyRules().get(0));
        Proxy.Type type = rule.getScheme().startsWith("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
        return new Proxy(type, new InetSocketAddress(rule.getHost(), rule.getPort()));
    }
}
