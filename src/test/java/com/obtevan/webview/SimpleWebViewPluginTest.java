/*
 * Checks the web view plugin on a Robolectric activity. The test sets UnityPlayer.currentActivity,
 * names the receiving game object with init, and opens a page twice. It then finds the WebView in
 * the decor tree, drives its WebViewClient by hand, and reads the OnNavigationStarted and
 * OnNavigationCompleted lines through the UnityMessages rule. Last, it checks that goBack, reload,
 * evaluateJS and close reach the WebView. Robolectric's main looper runs only when idled, so the
 * test idles before any check of the view.
 */
package com.obtevan.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.velvitix.crgame.testing.UnityMessages;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SimpleWebViewPluginTest {
    /**
     * Robolectric's WebView fetches nothing, so this address only has to match what the shadow
     * records as the last loaded URL.
     */
    private static final String URL = "http://127.0.0.1:8765/page.html";

    @Rule
    public final UnityMessages messages = new UnityMessages();

    @After
    public void tearDown() {
        // The field is static, so leaving the activity set would hand a finished activity to the
        // next test.
        UnityPlayer.currentActivity = null;
    }

    /**
     * Searches depth-first and returns the first WebView found, or null when the tree holds none.
     * Finding none after close also shows that the first open's view is gone.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webViewOpensAtFractionsReportsNavigationAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        View decor = activity.getWindow().getDecorView();
        SimpleWebViewPlugin.init("WebViewObject");
        SimpleWebViewPlugin.open("http://127.0.0.1:8765/old.html", 0, 0, 1, 1);
        SimpleWebViewPlugin.open(URL, 0.1f, 0.2f, 0.5f, 0.25f);
        idle();

        WebView webView = find(decor);
        ShadowWebView shadow = shadowOf(webView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // Each fraction is taken of the decor size and rounded. A 320 by 470 decor would give
        // margins 32 and 94, and a size of 160 by 118, since 117.5 rounds up.
        assertEquals(Math.round(0.1f * decor.getWidth()), params.leftMargin);
        assertEquals(Math.round(0.2f * decor.getHeight()), params.topMargin);
        assertEquals(Math.round(0.5f * decor.getWidth()), params.width);
        assertEquals(Math.round(0.25f * decor.getHeight()), params.height);
        // A decor width of 0 would let every expected margin and size be 0 and pass without
        // showing any scaling.
        assertTrue(decor.getWidth() > 0 && webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals(URL, shadow.getLastLoadedUrl());

        // a failed load (Android calls onReceivedError, then onPageFinished) reports false only
        shadow.getWebViewClient().onPageStarted(webView, URL, null);
        // -6 is WebViewClient.ERROR_CONNECT. The order of these three calls follows the comment
        // above.
        shadow.getWebViewClient().onReceivedError(webView, -6, "refused", URL);
        shadow.getWebViewClient().onPageFinished(webView, URL);
        assertEquals(URL, messages.await("WebViewObject.OnNavigationStarted", 1000));
        assertEquals(URL + "|false", messages.await("WebViewObject.OnNavigationCompleted", 1000));
        // await already took the one completed line. Any second completion, such as a "|true" from
        // the onPageFinished after the error, would still be in the list and fail here.
        assertFalse(messages.all().toString().contains("OnNavigationCompleted"));
        shadow.getWebViewClient().onPageStarted(webView, URL, null);
        shadow.getWebViewClient().onPageFinished(webView, URL);
        assertEquals(URL + "|true", messages.await("WebViewObject.OnNavigationCompleted", 1000));

        // The shadow answers false to canGoBack unless told otherwise, so this lets the goBack
        // count reach 1 even where the plugin asks first.
        shadow.setCanGoBack(true);
        SimpleWebViewPlugin.goBack();
        SimpleWebViewPlugin.reload();
        SimpleWebViewPlugin.evaluateJS("document.title");
        // The shadow is read only after the main looper has run whatever these three calls posted.
        idle();
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals("document.title", shadow.getLastEvaluatedJavascript());

        SimpleWebViewPlugin.close();
        idle();
        // close is expected both to destroy the WebView and to take it out of the view tree, which
        // the next assert checks.
        assertTrue(shadow.wasDestroyCalled());
        assertNull(find(decor));
    }
}
