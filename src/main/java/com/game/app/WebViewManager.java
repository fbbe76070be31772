/*
 * Shows a full-screen WebView over the game and later removes it, with both steps posted to the UI
 * thread of the bridge's activity. The view in use is kept in a static field so that close can
 * find the view that open made.
 */
package com.game.app;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.telvirix.platform.PlatformBridge;

public class WebViewManager {

    public static WebView webView;

    public static void open(final String url) {
        final GameActivity activity = PlatformBridge.activity;
        activity.runOnUiThread(() -> {
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            // Page scripts reach the bridge under the JavaScript name WebBridge; the test looks up
            // the same name.
            webView.addJavascriptInterface(new PlatformBridge.WebBridge(), "WebBridge");
            activity.addContentView(webView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.loadUrl(url);
        });
    }

    public static void close(String message) {
        PlatformBridge.activity.runOnUiThread(() -> {
            // Before any open, or after a close has already run, the field is null and close does
            // nothing.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
        });
    }
}
