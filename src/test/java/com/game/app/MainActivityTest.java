/*
 * Launches MainActivity with a VIEW intent through Robolectric and checks the WebView it shows. It
 * then fires onPageFinished by hand and compares the scripts evaluated with those produced by
 * calling the three injectors directly on a fresh WebView. RecordingWebView replaces the WebView
 * shadow for the whole class, so both views log every evaluateJavascript call in order.
 */
package com.game.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * 应用启动的测试
 * 以链接启动MainActivity，页面加载完成后依次注入三段脚本
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /**
     * 记录每一次evaluateJavascript调用的WebView影子
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Each WebView has its own shadow, so the two views keep separate lists in call order.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling the parent keeps ShadowWebView's own tracking, such as the last evaluated
            // script.
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void startsOnLinkAndInjectsInOrderWhenPageFinishes() {
        String url = "https://example.com/video";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity sets the WebView as its only content view, so it is the content frame's
        // first child.
        WebView webView = (WebView) content.getChildAt(0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // The test invokes the page-finished callback directly instead of waiting for a real load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);

        WebView expected = new WebView(activity);
        JavaScriptInjector.disablePullToRefresh(expected);
        JavaScriptInjector.hideVideoPlayerMenus(expected);
        JavaScriptInjector.optimizeFullscreenExperience(expected);
        // Comparing whole lists checks order and count as well as text, so a skipped, repeated or
        // reordered injection fails.
        assertEquals(((RecordingWebView) Shadow.extract(expected)).scripts,
                ((RecordingWebView) Shadow.extract(webView)).scripts);
    }
}
