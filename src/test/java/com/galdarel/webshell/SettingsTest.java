/*
 * Tests how MainActivity applies what the config service returns: the start URL, a fallback when
 * the request fails, an error for a rejected URL, the proxy override, and the ten-second gate on
 * refetching when resumed. Each test sets ConfigServer.settings before Shell.start(). It then
 * settles until a page loads or a final message shows, and inspects the shadow WebView and
 * ProxyController.
 */
package com.galdarel.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ConfigServer service;

    @Before
    public void serve() throws Exception {
        service = new ConfigServer();
    }

    @After
    public void stop() {
        service.close();
    }

    @Test
    public void loadsTheServedStartUrl() throws Exception {
        service.settings = "{\"startUrl\":\"https://app.test/home\"}";
        MainActivity activity = Shell.start().get();
        Shell.settle(activity);

        assertEquals("https://app.test/home", Shell.loadedUrl(activity));
        // The request carries a t= query of digits only; its value is not pinned.
        assertTrue(service.queries.get(0).matches("t=\\d+"));
    }

    @Test
    public void loadsTheFallbackWhenTheServiceFails() throws Exception {
        // A 503 makes the app load its fixed fallback URL instead.
        service.status = 503;
        MainActivity activity = Shell.start().get();
        Shell.settle(activity);

        assertEquals("https://portal.example/login", Shell.loadedUrl(activity));
    }

    @Test
    public void keepsTheMessageAndLoadsNothingForAnInvalidStartUrl() throws Exception {
        // An ftp start URL is rejected, so the error message stays and nothing loads.
        service.settings = "{\"startUrl\":\"ftp://files.test/\"}";
        MainActivity activity = Shell.start().get();
        Shell.settle(activity);

        assertEquals("URL ในระบบหลังบ้านไม่ถูกต้อง", Shell.message(activity).getText().toString());
        assertNull(Shell.loadedUrl(activity));
    }

    @Test
    public void setsTheDirectProxyAndClearsItWhenDisabled() throws Exception {
        // The type is empty, so the scheme is used, trimmed and lower-cased to socks5. The bypass
        // list loses its blank entry and the spaces around *.local.
        service.settings = "{\"startUrl\":\"https://app.test/\",\"proxy\":{\"enabled\":true,\"type\":\"\","
                + "\"scheme\":\" SOCKS5 \",\"host\":\"proxy.test\",\"port\":1080,"
                + "\"bypassRules\":[\" *.local \",\"\",\"app.test\"]}}";
        ActivityController<MainActivity> controller = Shell.start();
        Shell.settle(controller.get());

        ProxyConfig override = ProxyController.getInstance().getProxyOverride();
        assertEquals(Arrays.asList("socks5://proxy.test:1080"), override.getProxyRules());
        assertEquals(Arrays.asList("*.local", "app.test"), override.getBypassRules());
        assertEquals("https://app.test/", Shell.loadedUrl(controller.get()));

        service.settings = "{\"startUrl\":\"https://app.test/next\",\"proxy\":{\"enabled\":false,"
                + "\"type\":\"http\",\"host\":\"proxy.test\",\"port\":8080}}";
        // Eleven seconds on the shadow clock passes the refetch gate, so resume fetches again, and
        // the disabled proxy removes the override.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        controller.pause().resume();
        // This waits for the new URL because settle(activity) would return at once, since a page
        // is already loaded.
        Shell.settle(() -> "https://app.test/next".equals(Shell.loadedUrl(controller.get())));

        assertNull(ProxyController.getInstance().getProxyOverride());
        assertEquals("https://app.test/next", Shell.loadedUrl(controller.get()));
    }

    @Test
    public void refetchesOnResumeOnlyAfterTenSeconds() throws Exception {
        service.settings = "{\"startUrl\":\"https://app.test/\"}";
        ActivityController<MainActivity> controller = Shell.start();
        Shell.settle(controller.get());

        controller.pause().resume();
        // The real sleep gives any background fetch time to reach the server. The shadow clock has
        // not moved, so a resume within ten seconds must not query again.
        Thread.sleep(500);
        Shell.settle(() -> true);
        assertEquals(1, service.queries.size());

        service.settings = "{\"startUrl\":\"https://app.test/changed\"}";
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        controller.pause().resume();
        Shell.settle(() -> "https://app.test/changed".equals(Shell.loadedUrl(controller.get())));

        // Two queries: one at start and one at the resume after the clock moved.
        assertEquals(2, service.queries.size());
        assertEquals("https://app.test/changed", Shell.loadedUrl(controller.get()));
    }
}
