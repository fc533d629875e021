/*
 * Drives MainActivity's link handling by calling its WebViewClient directly, after the app starts
 * against a ConfigServer that serves one start URL. install() registers fake apps with
 * Robolectric's package manager so that intent resolution can find them. started() pops the next
 * intent the activity launched, or gives null. Each test feeds URLs through follow() and checks
 * one of three things: the top WebView's last loaded URL, the launched intent, or the overlay
 * message.
 */
package com.galdarel.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private ConfigServer service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView page;

    @Before
    public void start() throws Exception {
        service = new ConfigServer();
        service.settings = "{\"startUrl\":\"https://app.test/\"}";
        // Makes startActivity throw ActivityNotFoundException when nothing matches, so the
        // not-installed cases take the app's error path instead of silently succeeding.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        controller = Shell.start();
        activity = controller.get();
        Shell.settle(activity);
        page = Shell.topWebView(activity);
    }

    @After
    public void stop() {
        service.close();
    }

    /** Installs an app whose activity opens ACTION_VIEW links of the given scheme. */
    static void install(String packageName, String scheme) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Open");
        // The activity is registered first because the filter is then attached to that existing
        // component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // DEFAULT and BROWSABLE let the filter match implicit VIEW intents that come from web
        // links.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private boolean follow(String url) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Returns the client's answer. A true answer means the app took over the URL rather than
        // leaving it to the WebView.
        return client.shouldOverrideUrlLoading(page, url);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void keepsWebLinksInTheWebView() {
        // Web links give true yet still load, because the app loads them into the same WebView
        // itself.
        assertTrue(follow("https://app.test/next"));
        assertEquals("https://app.test/next", shadowOf(page).getLastLoadedUrl());
        assertNull(started());
    }

    @Test
    public void opensWhatsAppLinksInTheFirstAppThatTakesThem() throws Exception {
        // With nothing installed, nothing launches and the not-found message shows.
        follow("https://wa.me/66812345678?text=Hi%20there");
        assertNull(started());
        assertEquals("ไม่พบ WhatsApp ในเครื่องนี้", Shell.message(activity).getText().toString());

        install("com.browser", "https");
        follow("https://wa.me/66812345678?text=Hi%20there");
        // Once a browser takes https, the wa.me link opens there. The test expects the %20 in the
        // query to come back as +.
        assertEquals(Uri.parse("https://wa.me/66812345678?text=Hi+there"), started().getData());

        install("com.whatsapp.w4b", "whatsapp");
        follow("https://api.whatsapp.com/send?phone=66812345678");
        Intent business = started();
        assertEquals("com.whatsapp.w4b", business.getPackage());
        assertEquals(Uri.parse("whatsapp://send?phone=66812345678"), business.getData());

        install("com.whatsapp", "whatsapp");
        follow("whatsapp://send?text=hi");
        // Once the consumer package is also installed, it is chosen ahead of the business one.
        Intent whatsapp = started();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(Uri.parse("whatsapp://send?text=hi"), whatsapp.getData());
    }

    @Test
    public void startsIntentLinksOrTheirBrowserFallback() throws Exception {
        // The link names scheme zxing and package com.scanner. Each case appends different extras
        // before end.
        String intentLink = "intent://scan/#Intent;scheme=zxing;package=com.scanner;";
        follow(intentLink + "end");
        assertEquals("ไม่พบแอพที่รองรับลิงก์นี้", Shell.message(activity).getText().toString());

        // S.browser_fallback_url is percent-decoded and loaded in the WebView when no app takes
        // the intent.
        follow(intentLink + "S.browser_fallback_url=https%3A%2F%2Fapp.test%2Fscanner;end");
        assertEquals("https://app.test/scanner", shadowOf(page).getLastLoadedUrl());

        install("com.scanner", "zxing");
        follow(intentLink + "component=com.scanner/.Hidden;end");
        Intent scan = started();
        assertEquals(Uri.parse("zxing://scan/"), scan.getData());
        assertTrue(scan.hasCategory(Intent.CATEGORY_BROWSABLE));
        // The link's component is dropped and BROWSABLE is added, so the launched intent targets
        // by data and category, not by an explicit class.
        assertNull(scan.getComponent());
    }

    @Test
    public void handsOtherSchemesToTheirAppAndStaysHiddenOnReturn() throws Exception {
        install("com.dialer", "tel");
        assertTrue(follow("tel:+6621234567"));
        Intent dial = started();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:+6621234567"), dial.getData());

        // A partial progress report after the hand-off must not bring the overlay back.
        page.getWebChromeClient().onProgressChanged(page, 30);
        assertFalse(Shell.overlayShown(activity));
        // The clock moves past the ten-second refetch window, yet returning from the dialer makes
        // no second config request.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        controller.pause().resume();
        Shell.settle(() -> true);
        assertFalse(Shell.overlayShown(activity));
        assertEquals(1, service.queries.size());
    }
}
