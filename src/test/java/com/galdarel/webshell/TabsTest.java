/*
 * Tests pop-up windows. popUp sets a hit-test result on the opener as if a link were tapped, then
 * calls onCreateWindow with a WebViewTransport in the message. An https target is expected to
 * stack a new WebView on top, closed by onCloseWindow or back. Back then goes through history and
 * finally finishes the activity. A tel: target is expected to launch outside with no tab added.
 */
package com.galdarel.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /** Plays a page of opener asking for a pop-up window to target; returns what the app answered. */
    private static boolean popUp(WebView opener, String target, Message message) {
        // SRC_ANCHOR_TYPE marks a plain link, and the pop-up's target reaches the app only through
        // this hit-test result.
        shadowOf(opener).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, target));
        message.obj = opener.new WebViewTransport();
        // The arguments are isDialog false and isUserGesture true. True means the app created a
        // window.
        return opener.getWebChromeClient().onCreateWindow(opener, false, true, message);
    }

    @Test
    public void stacksPopUpsAsTabsAndClosesThemOnBack() throws Exception {
        MainActivity activity = Shell.start().get();
        WebView main = Shell.topWebView(activity);
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));

        assertTrue(popUp(main, "https://app.test/popup", message));
        WebView tab = Shell.topWebView(activity);
        assertEquals(2, Shell.webContainer(activity).getChildCount());
        // The transport hands the new tab back to the opener.
        assertSame(tab, ((WebView.WebViewTransport) message.obj).getWebView());
        assertEquals("https://app.test/popup", shadowOf(tab).getLastLoadedUrl());

        tab.getWebChromeClient().onCloseWindow(tab);
        assertSame(main, Shell.topWebView(activity));

        assertTrue(popUp(main, "https://app.test/second", Message.obtain(new Handler(Looper.getMainLooper()))));
        // With a tab open, back closes it before any history step.
        activity.onBackPressed();
        assertEquals(1, Shell.webContainer(activity).getChildCount());

        shadowOf(main).setCanGoBack(true);
        activity.onBackPressed();
        // With history, back calls goBack once and the activity stays.
        assertEquals(1, shadowOf(main).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(main).setCanGoBack(false);
        activity.onBackPressed();
        // With no tab and no history, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensExternalPopUpTargetsOutside() throws Exception {
        LinksTest.install("com.dialer", "tel");
        MainActivity activity = Shell.start().get();

        // False: no window is made for an external target.
        assertFalse(popUp(Shell.topWebView(activity), "tel:+6621234567", Message.obtain()));
        assertEquals(1, Shell.webContainer(activity).getChildCount());
        assertEquals("tel:+6621234567", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
