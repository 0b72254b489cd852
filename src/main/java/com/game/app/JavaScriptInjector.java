/*
 * Injects scripts into a WebView's current page to control touch and video behaviour. Each of the
 * three static methods builds one self-invoking JavaScript function as a Java string and hands it
 * to WebView.evaluateJavascript with no result callback. The methods share no state and none calls
 * another, so they can run in any order. Each acts only on the page loaded at the time of the
 * call, so a later page load starts without its effects. Every script wraps its work in try/catch
 * and reports problems only to the page console, so the Java side never learns whether a script
 * failed.
 */
package com.game.app;

import android.webkit.WebView;

/**
 * JavaScript注入工具类
 * 负责向WebView注入各种功能控制脚本
 */
public class JavaScriptInjector {

    /**
     * 禁用下拉刷新功能
     * 通过注入JavaScript代码禁用移动端的下拉刷新手势
     */
    public static void disablePullToRefresh(WebView webView) {
        // Lines that end in a JS line comment carry \n because the whole script is one
        // concatenated string, and without it the comment would swallow everything after it. Every
        // other piece ends in a space so tokens do not run together. The touch listeners use
        // passive: false because preventDefault is ignored in passive listeners. They cancel
        // touchmove only while the page sits at scrollY 0 with at least one touch; touchstart is
        // left alone, since cancelling it would also cancel the tap's click.
        // Setting overflow hidden on both body and html stops page scrolling altogether. If
        // document.body is null, the first assignment throws, the outer catch logs it, and nothing
        // is applied.
        String disableScrollScript = "javascript:(function() { " +
                "    try { " +
                "        console.log('禁用下拉刷新功能...'); " +
                "        // 禁用触摸滚动和下拉刷新\n" +
                "        document.body.style.overscrollBehavior = 'none'; " +
                "        document.body.style.touchAction = 'manipulation'; " +
                "        document.documentElement.style.overscrollBehavior = 'none'; " +
                "        document.documentElement.style.touchAction = 'manipulation'; " +
                "        // 阻止默认的触摸事件\n" +
                "        var preventPullToRefresh = function(e) { " +
                "            try { " +
                "                if (e.type === 'touchmove' && window.scrollY === 0 && e.touches && e.touches.length > 0) { " +
                "                    e.preventDefault(); " +
                "                } " +
                "            } catch(err) { " +
                "                console.log('preventPullToRefresh error:', err); " +
                "            } " +
                "        }; " +
                "        try { " +
                "            document.addEventListener('touchstart', preventPullToRefresh, { passive: false }); " +
                "            document.addEventListener('touchmove', preventPullToRefresh, { passive: false }); " +
                "        } catch(err) { " +
                "            console.log('addEventListener error:', err); " +
                "        } " +
                "        // 禁用页面滚动（全屏视频模式）\n" +
                "        document.body.style.overflow = 'hidden'; " +
                "        document.documentElement.style.overflow = 'hidden'; " +
                "        console.log('下拉刷新功能已禁用'); " +
                "    } catch(e) { " +
                "        console.error('禁用下拉刷新失败: ', e); " +
                "    } " +
                "})()";
        
        // evaluateJavascript must be called on the UI thread and runs asynchronously against the
        // page loaded at that moment. The null callback discards the result, which is undefined
        // anyway because the function returns nothing. The leading javascript: is parsed by the JS
        // engine as a statement label, so it does no harm here. Each call adds another pair of
        // touch listeners, so repeated calls stack duplicate handlers on the same document.
        webView.evaluateJavascript(disableScrollScript, null);
    }

    /**
     * 隐藏视频播放器菜单功能
     * 通过注入CSS样式和定时检查来隐藏各种播放器菜单
     */
    public static void hideVideoPlayerMenus(WebView webView) {
        String hidePlayerMenuScript = "javascript:(function() { " +
                "    try { " +
                "        console.log('隐藏视频播放器菜单...'); " +
                "        // 添加CSS样式隐藏各种播放器菜单\n" +
                "        var style = document.createElement('style'); " +
                "        style.innerHTML = ' " +
                "            /* 隐藏DPlayer菜单 */ " +
                "            .dplayer-menu, .dplayer-contextmenu, .dplayer-setting-box { display: none !important; } " +
                "            /* 隐藏Video.js菜单 */ " +
                "            .video-js .vjs-menu, .vjs-contextmenu-ui-menu { display: none !important; } " +
                "            /* 隐藏Plyr菜单 */ " +
                "            .plyr__menu, .plyr__menu__container { display: none !important; } " +
                "            /* 隐藏通用上下文菜单 */ " +
                "            .context-menu, .contextmenu, .right-click-menu { display: none !important; } " +
                "            [class*=\"context\"][class*=\"menu\"] { display: none !important; } " +
                "            [class*=\"right-click\"] { display: none !important; } " +
                "            /* 隐藏播放器设置菜单 */ " +
                "            [class*=\"setting\"][class*=\"menu\"], [class*=\"option\"][class*=\"menu\"] { display: none !important; } " +
                "            /* 禁用用户选择 */ " +
                "            video, .dplayer, .video-js, [class*=\"player\"] { " +
                "                -webkit-user-select: none !important; " +
                "                -moz-user-select: none !important; " +
                "                -ms-user-select: none !important; " +
                "                user-select: none !important; " +
                "                -webkit-touch-callout: none !important; " +
                "            } " +
                "        '; " +
                "        document.head.appendChild(style); " +
                "        // 定期检查并隐藏菜单\n" +
                "        setInterval(function() { " +
                "            var menus = document.querySelectorAll('.dplayer-menu, .dplayer-contextmenu, .context-menu, .contextmenu, [class*=\"menu\"][class*=\"video\"], [class*=\"menu\"][class*=\"player\"]'); " +
                "            menus.forEach(function(menu) { " +
                "                menu.style.display = 'none'; " +
                "                menu.style.visibility = 'hidden'; " +
                "                menu.style.opacity = '0'; " +
                "                menu.style.pointerEvents = 'none'; " +
                "            }); " +
                "        }, 100); " +
                "        console.log('视频播放器菜单隐藏完成'); " +
                "    } catch(e) { " +
                "        console.error('隐藏视频播放器菜单失败: ', e); " +
                "    } " +
                "})()";
        
        // The style element only sets display. The interval fires every 100 ms and is never
        // cleared, and it also writes inline visibility, opacity and pointer-events on matching
        // nodes, so menus a player creates later are hidden within one tick. Each call appends one
        // more style element and starts one more interval. If document.head is null, appendChild
        // throws before setInterval is reached, and only the catch's console error remains.
        webView.evaluateJavascript(hidePlayerMenuScript, null);
    }

    /**
     * 优化全屏体验，确保视频可以全屏播放
     * 通过注入JavaScript代码确保视频元素可以进入全屏模式，并禁用上下文菜单
     */
    public static void optimizeFullscreenExperience(WebView webView) {
        // Video elements already on the page lose their playsinline attributes and get native
        // controls, plus handlers that cancel the context menu, text selection and drag. The
        // document-level contextmenu listener is registered in the capture phase and cancels every
        // context menu on the page, not only those over video. The MutationObserver gives videos
        // added later the same three handlers, whether they are added directly or inside an added
        // container found with querySelectorAll. It does not remove their playsinline attributes
        // or set controls. observe is the last step, so if document.body is null the listeners
        // above are already in place when the catch runs.
        String optimizeFullscreenScript = "javascript:(function() { " +
                "    try { " +
                "        console.log('优化全屏体验...'); " +
                "        // 确保视频可以进入全屏\n" +
                "        var videos = document.querySelectorAll('video'); " +
                "        videos.forEach(function(video) { " +
                "            video.removeAttribute('webkit-playsinline'); " +
                "            video.removeAttribute('playsinline'); " +
                "            video.controls = true; " +
                "            // 禁用视频右键菜单和长按菜单\n" +
                "            video.oncontextmenu = function(e) { " +
                "                e.preventDefault(); " +
                "                return false; " +
                "            }; " +
                "            // 禁用选择文本\n" +
                "            video.onselectstart = function(e) { " +
                "                e.preventDefault(); " +
                "                return false; " +
                "            }; " +
                "            // 禁用拖拽\n" +
                "            video.ondragstart = function(e) { " +
                "                e.preventDefault(); " +
                "                return false; " +
                "            }; " +
                "        }); " +
                "        // 全局禁用上下文菜单（针对视频区域）\n" +
                "        document.addEventListener('contextmenu', function(e) { " +
                "            // 禁用所有上下文菜单\n" +
                "            e.preventDefault(); " +
                "            e.stopPropagation(); " +
                "            return false; " +
                "        }, true); " +
                "        // 禁用触摸事件（防止长按菜单）\n" +
                "        document.addEventListener('touchstart', function(e) { " +
                "            if (e.target.tagName === 'VIDEO' || e.target.closest('video') || " +
                "                 e.target.closest('.dplayer') || e.target.closest('.video-js') || " +
                "                 e.target.closest('[class*=\"player\"]')) { " +
                "                // 允许单击，但阻止长按\n" +
                "                var touchStartTime = Date.now(); " +
                "                var touchHandler = function(te) { " +
                "                    var touchDuration = Date.now() - touchStartTime; " +
                "                    if (touchDuration > 500) { // 长按超过500ms\n" +
                "                        te.preventDefault(); " +
                "                        te.stopPropagation(); " +
                "                        return false; " +
                "                    } " +
                "                }; " +
                "                document.addEventListener('touchend', touchHandler, { once: true }); " +
                "            } " +
                "        }, true); " +
                "        // 监听新添加的视频元素\n" +
                "        var observer = new MutationObserver(function(mutations) { " +
                "            mutations.forEach(function(mutation) { " +
                "                if (mutation.type === 'childList') { " +
                "                    mutation.addedNodes.forEach(function(node) { " +
                "                        if (node.nodeType === 1) { " +
                "                            if (node.tagName === 'VIDEO') { " +
                "                                // 为新视频元素禁用上下文菜单\n" +
                "                                node.oncontextmenu = function(e) { " +
                "                                    e.preventDefault(); " +
                "                                    return false; " +
                "                                }; " +
                "                                node.onselectstart = function(e) { " +
                "                                    e.preventDefault(); " +
                "                                    return false; " +
                "                                }; " +
                "                                node.ondragstart = function(e) { " +
                "                                    e.preventDefault(); " +
                "                                    return false; " +
                "                                }; " +
                "                            } else if (node.querySelector && node.querySelector('video')) { " +
                "                                // 为包含视频的新元素处理\n" +
                "                                var newVideos = node.querySelectorAll('video'); " +
                "                                newVideos.forEach(function(video) { " +
                "                                    video.oncontextmenu = function(e) { " +
                "                                        e.preventDefault(); " +
                "                                        return false; " +
                "                                    }; " +
                "                                    video.onselectstart = function(e) { " +
                "                                        e.preventDefault(); " +
                "                                        return false; " +
                "                                    }; " +
                "                                    video.ondragstart = function(e) { " +
                "                                        e.preventDefault(); " +
                "                                        return false; " +
                "                                    }; " +
                "                                }); " +
                "                            } " +
                "                        } " +
                "                    }); " +
                "                } " +
                "            }); " +
                "        }); " +
                "        observer.observe(document.body, { " +
                "            childList: true, " +
                "            subtree: true " +
                "        }); " +
                "        console.log('全屏体验优化完成'); " +
                "    } catch(e) { " +
                "        console.error('全屏体验优化失败: ', e); " +
                "    } " +
                "})()";
        
        // Long presses are detected by timing. A touchstart on a video, or inside an element
        // matched by .dplayer, .video-js or a class containing player, records Date.now() and adds
        // a once-only touchend listener on document. A touch lifted after 700 ms gives a duration
        // above 500, so that touchend is cancelled and stopped. One lifted after 200 ms passes
        // through untouched, so taps keep working. Each qualifying touchstart adds its own
        // listener, and repeated calls to this method add further capture listeners and another
        // observer.
        webView.evaluateJavascript(optimizeFullscreenScript, null);
    }
}
