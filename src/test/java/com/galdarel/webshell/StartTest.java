/*
 * Checks the screen MainActivity shows before any page is loaded: a visible overlay with the logo
 * and the Prompt font, one WebView in the container, and the theme's window background.
 * Robolectric loads no page, so the test drives the WebChromeClient's progress by hand. It expects
 * the overlay to stay up at 40 and hide at 100.
 */
package com.galdarel.webshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void showsLoadingScreenOverOneWebViewUntilThePageLoads() throws Exception {
        MainActivity activity = Shell.start().get();

        assertTrue(Shell.overlayShown(activity));
        // The logo is the first child of the overlay's inner group; the message that Shell.message
        // reads is the third.
        ImageView logo = (ImageView) ((ViewGroup) Shell.overlay(activity).getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.loading_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        ShadowTypeface font = Shadow.extract(Shell.message(activity).getTypeface());
        assertEquals("fonts/Prompt-Regular.ttf", font.getFontDescription().getFamilyName());
        assertEquals(1, Shell.webContainer(activity).getChildCount());
        // The window background comes from the theme itself, so it shows before any view is laid
        // out.
        TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        assertEquals(R.drawable.app_window_background, theme.getResourceId(0, 0));

        WebView page = Shell.topWebView(activity);
        // NEVER_ALLOW blocks http resources inside https pages.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        page.getWebChromeClient().onProgressChanged(page, 40);
        assertTrue(Shell.overlayShown(activity));
        page.getWebChromeClient().onProgressChanged(page, 100);
        assertFalse(Shell.overlayShown(activity));
    }
}
