package com.galdarel.webshell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, shared by the launcher and the tests: routes the app's requests for the config
 * service to this machine, starts MainActivity as the phone would, and reads what it shows.
 */
final class Shell {
    private Shell() {
    }

    /**
     * Sends the app's https requests for config-service.example to http://{-Dconfig.service} with
     * the same path and query; every other host goes to the JDK's own https handler. The factory can
     * be set once per JVM, and each Robolectric sandbox loads this class again, so its guard and its
     * address stay in system properties.
     */
    static void routeConfigService() throws IOException {
        if (System.getProperty("config.service.routed") != null) {
            return;
        }
        System.setProperty("config.service.routed", "true");
        URL jdkHttps = new URL("https://config-service.example/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return openConnection(url, Proxy.NO_PROXY);
            }

            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                String address = System.getProperty("config.service");
                URL target = address != null && "config-service.example".equals(url.getHost())
                        ? new URL("http://" + address + url.getFile())
                        : new URL(jdkHttps, url.toString());
                return target.openConnection(proxy);
            }
        });
    }

    static ActivityController<MainActivity> start() throws IOException {
        routeConfigService();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper, as the phone would, until done holds (20 s at most). */
    static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the settings are applied: a page is loaded or a message that ends the wait shows. */
    static void settle(MainActivity activity) throws InterruptedException {
        settle(() -> loadedUrl(activity) != null || !message(activity).getText().toString().endsWith("..."));
    }

    static ViewGroup webContainer(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    static ViewGroup overlay(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    static boolean overlayShown(MainActivity activity) {
        return overlay(activity).getVisibility() == View.VISIBLE;
    }

    static TextView message(MainActivity activity) {
        return (TextView) ((ViewGroup) overlay(activity).getChildAt(0)).getChildAt(2);
    }

    static WebView topWebView(MainActivity activity) {
        ViewGroup container = webContainer(activity);
        return (WebView) container.getChildAt(container.getChildCount() - 1);
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf(topWebView(activity)).getLastLoadedUrl();
    }
}
