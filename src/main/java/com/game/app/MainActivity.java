/*
 * Shows the page named by the launching intent's data URI in a full-screen WebView with JavaScript
 * enabled. Each time a page finishes loading, it runs JavaScriptInjector's three scripts on that
 * view in a fixed order.
 */
package com.game.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 主界面
 * 用WebView打开启动时传入的链接，并在页面加载完成后注入功能控制脚本
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // JavaScript must be on for both the page and the injected scripts to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            /**
             * 页面加载完成后依次注入三段脚本
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                JavaScriptInjector.disablePullToRefresh(view);
                JavaScriptInjector.hideVideoPlayerMenus(view);
                JavaScriptInjector.optimizeFullscreenExperience(view);
            }
        });
        setContentView(webView);
        // getDataString returns null when the intent carries no data URI.
        webView.loadUrl(getIntent().getDataString());
    }
}
