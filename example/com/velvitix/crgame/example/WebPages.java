package com.velvitix.crgame.example;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plays the page loading that Robolectric's WebView leaves out: each URL a WebView on screen was told
 * to load (or reload) is fetched (a file, or http on 127.0.0.1), and its WebViewClient hears what
 * Android's WebView calls: onPageStarted, onReceivedError when nothing answered, then onPageFinished.
 * An HTTP error status still counts as a loaded page, as in Android (data: URLs load as given).
 */
final class WebPages {
    private final Map<WebView, String> loaded = new WeakHashMap<>();

    void load(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                load(((ViewGroup) view).getChildAt(i));
            }
        }
        if (!(view instanceof WebView)) {
            return;
        }
        WebView webView = (WebView) view;
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        String key = url + "#" + shadow.getReloadInvocations();
        if (url == null || key.equals(loaded.put(webView, key))) {
            return;
        }
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, url, null);
        try {
            if (!url.startsWith("data:")) {
                URLConnection connection = new URL(url).openConnection();
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).getResponseCode();
                } else {
                    connection.getInputStream().close();
                }
            }
        } catch (IOException e) {
            client.onReceivedError(webView, url.startsWith("file:") ? WebViewClient.ERROR_FILE_NOT_FOUND
                    : WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        client.onPageFinished(webView, url);
    }
}
