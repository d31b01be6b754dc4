/*
 * Embeds a single Android WebView over the current Unity activity, placed inside a rectangle given
 * as fractions of the window, and reports page loads to Unity by sending messages. The static
 * fields hold the one current WebView and its full-screen container, and every call shares them.
 * Each public method posts its work to the UI thread, so the calls run there in the order they
 * were made. open replaces any view already shown. Events go through sendMessage, which drops them
 * until init has set a non-empty target name.
 */
package com.obtevan.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

/**
 * 简化版 WebView 插件：封装 Android WebView 的生命周期与事件回调。
 *
 * 说明：
 * - 本插件仅负责：打开/关闭/回退/前进/刷新 WebView、执行 JS，并把页面事件回传给 Unity。
 * - Unity 侧需要先调用 SimpleWebViewPlugin.init 指定消息转发目标（GameObject 名称），否则事件不会回传。
 */
public class SimpleWebViewPlugin {
    // Unity 消息接收对象（GameObject 名称）
    private static String sGameObjectName;

    // Android UI 容器与 WebView
    private static FrameLayout sContainer;
    /**
     * Null whenever no page is shown. open sets it and destroyInternal clears it, so the
     * navigation methods check it and do nothing after close.
     */
    private static WebView sWebView;

    /**
     * Writes the name directly rather than on the UI thread; each event uses whatever name is set
     * at the moment it fires.
     */
    public static void init(String gameObjectName) {
        sGameObjectName = gameObjectName;
    }

    /**
     * x, y, width and height are fractions of the decor view size. For example, on a 1080x1920
     * window, x=0.1 and width=0.5 give a left margin of 108 and a width of 540 pixels. The values
     * are not clamped.
     */
    public static void open(final String url, final float x, final float y, final float width, final float height) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tearing down the previous view first keeps at most one WebView and one container
                // attached.
                if (sWebView != null) {
                    destroyInternal();
                }

                // The sizes are read when the runnable runs, so they reflect the current layout.
                // If the decor view has not been laid out yet it can report 0, and then every
                // computed size is 0.
                int decorWidth = activity.getWindow().getDecorView().getWidth();
                int decorHeight = activity.getWindow().getDecorView().getHeight();
                int left = Math.round(x * decorWidth);
                int top = Math.round(y * decorHeight);
                int viewWidth = Math.round(width * decorWidth);
                int viewHeight = Math.round(height * decorHeight);

                // The container fills the content area, so the WebView can be positioned at an
                // absolute offset by its margins alone.
                sContainer = new FrameLayout(activity);
                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                activity.addContentView(sContainer, containerParams);

                sWebView = new WebView(activity);
                FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(viewWidth, viewHeight);
                webViewParams.leftMargin = left;
                webViewParams.topMargin = top;
                // With this gravity the margins are measured from the top-left corner.
                webViewParams.gravity = Gravity.TOP | Gravity.LEFT;
                sContainer.addView(sWebView, webViewParams);

                WebSettings settings = sWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                settings.setMediaPlaybackRequiresUserGesture(false);
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);

                sWebView.setWebViewClient(new WebViewClient() {
                    // Per-load flag: an error sets it so the following onPageFinished skips the
                    // success message, and that call then resets it for the next load.
                    private boolean failed;

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Returning false lets this WebView load every link itself instead of
                        // handing the link to another app.
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        sendMessage("OnNavigationStarted", url);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The payload is the URL, then "|", then true for a finished page or false
                        // for an error. A failed page already sent false, so it sends no true here.
                        if (!failed) {
                            sendMessage("OnNavigationCompleted", url + "|true");
                        }
                        failed = false;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        failed = true;
                        // Sent as soon as the error arrives, with a payload such as
                        // "<failingUrl>|false".
                        sendMessage("OnNavigationCompleted", failingUrl + "|false");
                    }
                });

                sWebView.setWebChromeClient(new WebChromeClient());
                sWebView.setBackgroundColor(Color.WHITE);
                sWebView.loadUrl(url);
            }
        });
    }

    /**
     * If nothing is open, destroyInternal finds both fields null and changes nothing.
     */
    public static void close() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyInternal();
            }
        });
    }

    public static void goBack() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Steps back only when the history has an earlier entry, and does nothing on the
                // first page.
                if (sWebView != null && sWebView.canGoBack()) {
                    sWebView.goBack();
                }
            }
        });
    }

    public static void goForward() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sWebView != null && sWebView.canGoForward()) {
                    sWebView.goForward();
                }
            }
        });
    }

    public static void reload() {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sWebView != null) {
                    sWebView.reload();
                }
            }
        });
    }

    public static void evaluateJS(String script) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sWebView != null) {
                    // The result callback is null, so the script's return value is discarded and
                    // nothing is reported to Unity.
                    sWebView.evaluateJavascript(script, null);
                }
            }
        });
    }

    /**
     * Callers reach this only inside runOnUiThread. It stops loading before destroy and nulls each
     * field, so later calls see no view.
     */
    private static void destroyInternal() {
        if (sWebView != null) {
            sWebView.stopLoading();
            sWebView.destroy();
            sWebView = null;
        }
        if (sContainer != null) {
            // Removes the container from the parent that addContentView gave it. The null check
            // covers a container that has no parent.
            ViewGroup parent = (ViewGroup) sContainer.getParent();
            if (parent != null) {
                parent.removeView(sContainer);
            }
            sContainer = null;
        }
    }

    /**
     * A Unity message carries a single string, so callers pack the URL and the status into one
     * payload.
     */
    private static void sendMessage(String method, String msg) {
        if (sGameObjectName != null && !sGameObjectName.isEmpty()) {
            UnityPlayer.UnitySendMessage(sGameObjectName, method, msg);
        }
    }
}
