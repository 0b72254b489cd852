/*
 * Checks each injector script by running it on a Robolectric WebView and reading it back from the
 * shadow. Rhino then parses it, so a syntax error fails the test, and the text, with comments
 * stripped and whitespace collapsed, is searched for required statements. One test also runs the
 * pull-to-refresh script against a stub page to show that only the move at the top of the page is
 * cancelled.
 */
package com.game.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Parser;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 三段注入脚本的测试
 * 脚本须能解析为JavaScript，去掉 // 注释后关键语句仍在
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptInjectorTest {

    /**
     * 在WebView上注入脚本，解析它，返回去掉行注释并合并空白后的文本
     */
    private static String inject(Consumer<WebView> injection) {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        injection.accept(webView);
        // Only the last evaluated script is returned, so an injection that evaluates several
        // scripts is checked on its final one alone.
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // parse throws on invalid JavaScript, so a broken script fails before any text check.
        new Parser(new CompilerEnvirons()).parse(script, "injected.js", 1);
        // Comments are stripped before whitespace is collapsed, because joining lines first would
        // let a line comment swallow the code after it: "a; // x\n b;" becomes "a; \n b;" and then
        // "a; b;".
        return script.replaceAll("//[^\n]*", "").replaceAll("\\s+", " ");
    }

    private static void assertHas(String script, String... statements) {
        for (String statement : statements) {
            // The statement itself is the failure message, so a failed assertion names what is
            // missing.
            assertTrue(statement, script.contains(statement));
        }
    }

    @Test
    public void disablePullToRefresh() {
        assertHas(inject(JavaScriptInjector::disablePullToRefresh),
                "document.body.style.overscrollBehavior = 'none';",
                "document.documentElement.style.touchAction = 'manipulation';",
                "document.addEventListener('touchstart', preventPullToRefresh, { passive: false });",
                "document.addEventListener('touchmove', preventPullToRefresh, { passive: false });",
                "if (e.type === 'touchmove' && window.scrollY === 0 && e.touches && e.touches.length > 0) { e.preventDefault();",
                "document.documentElement.style.overflow = 'hidden';");
    }

    /**
     * 在页顶运行脚本：只取消触摸移动（下拉），触摸开始不取消，点击仍有效
     */
    @Test
    public void disablePullToRefreshKeepsTaps() {
        // The stub provides only what the script touches: style objects, a window at scrollY 0, a
        // silent console, and an addEventListener that keeps one listener per event type.
        String page = "var listeners = {}; var cancelled = []; var window = { scrollY: 0 }; "
                + "var console = { log: function() {}, error: function() {} }; "
                + "var document = { body: { style: {} }, documentElement: { style: {} }, "
                + "addEventListener: function(type, listener) { listeners[type] = listener; } }; ";
        // Sends a one-finger touchstart and then a touchmove to the stored listeners, and each
        // preventDefault records its type. The joined list becomes the program's value.
        String touch = "; ['touchstart', 'touchmove'].forEach(function(type) { "
                + "listeners[type]({ type: type, touches: [{}], "
                + "preventDefault: function() { cancelled.push(type); } }); }); cancelled.join()";
        Context context = Context.enter();
        try {
            // The stub, the injected script and the driver are joined into one program that shares
            // a global scope. The injected text runs with its newlines collapsed, so it must not
            // rely on line breaks.
            Object result = context.evaluateString(context.initStandardObjects(),
                    page + inject(JavaScriptInjector::disablePullToRefresh) + touch, "page.js", 1, null);
            // A result of "touchmove" alone means touchstart was not cancelled and taps still
            // work; "touchstart,touchmove" would fail.
            assertEquals("touchmove", Context.toString(result));
        } finally {
            // exit must pair with enter even when evaluation throws.
            Context.exit();
        }
    }

    @Test
    public void hideVideoPlayerMenus() {
        assertHas(inject(JavaScriptInjector::hideVideoPlayerMenus),
                "var style = document.createElement('style');",
                ".dplayer-menu, .dplayer-contextmenu, .dplayer-setting-box { display: none !important; }",
                "-webkit-touch-callout: none !important; } ';",
                "document.head.appendChild(style);",
                "menu.style.display = 'none';",
                "}, 100);");
    }

    @Test
    public void optimizeFullscreenExperience() {
        assertHas(inject(JavaScriptInjector::optimizeFullscreenExperience),
                "video.removeAttribute('playsinline');",
                "video.controls = true;",
                "document.addEventListener('contextmenu', function(e) { e.preventDefault();",
                "return false; }, true);",
                "if (touchDuration > 500) { te.preventDefault();",
                "var observer = new MutationObserver(",
                "newVideos.forEach(function(video) { video.oncontextmenu",
                "observer.observe(document.body, { childList: true, subtree: true });");
    }
}
