/*
 * Wraps a single system WebView. It tracks page load state, forwards page start and finish to a
 * replaceable listener, and exposes settings, script and navigation calls. init must run first,
 * because every other method except destroy uses the WebView it creates.
 */
package com.briretix.student.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.log4j.Logger;

/**
 * 系统 WebView 的封装
 */
public class WebViewWrapper {

    Logger logger = Logger.getLogger(WebViewWrapper.class);

    /**
     * Public flag that starts true; nothing in this class changes or reads it.
     */
    public boolean isSystemCore = true;
    /**
     * False from each page start until that page's onPageFinished.
     */
    public boolean isLoadFinish;

    WebView webView;
    /**
     * Starts as a no-op Listener, so the callbacks can be invoked without a null check unless
     * setListener(null) is called.
     */
    Listener listener = new Listener();

    /**
     * Plain class with empty methods, so callers override only the callbacks they need.
     */
    public static class Listener {
        public void onCompleted() {
        }

        public void onPageStart() {
        }

        public void onPageFinished() {
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void init(Context context) {
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                logger.debug("page start " + url);
                isLoadFinish = false;
                listener.onPageStart();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                logger.debug("page finished " + url);
                isLoadFinish = true;
                listener.onPageFinished();
            }
        });
        // Fires synchronously at the end of init, so a listener set after init never receives it.
        listener.onCompleted();
    }

    public View getWebView() {
        return webView;
    }

    @SuppressWarnings("deprecation")
    public void setProperty() {
        WebSettings settings = webView.getSettings();
        // DOM storage lets the loaded page use localStorage and sessionStorage.
        settings.setDomStorageEnabled(true);
        // 页面来自 file:///android_asset，需要访问本地文件和服务器
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        // Lets the page load http resources while the page itself comes from a file URL or https.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setJavaScriptEnabled(boolean enabled) {
        webView.getSettings().setJavaScriptEnabled(enabled);
    }

    public void setWebContentsDebuggingEnabled(boolean enabled) {
        // A static WebView setting, so it applies to every WebView in the process, not only this
        // one.
        WebView.setWebContentsDebuggingEnabled(enabled);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    public void goBack() {
        // Does nothing when there is no history to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void destroy() {
        // Does nothing if init was never called; otherwise the view is removed from any parent
        // before destroy.
        if (webView != null) {
            // 先从父布局移除再销毁
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
    }
}
