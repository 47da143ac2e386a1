/*
 * Renders a chat transcript in a single WebView hosted by Compose. Messages are serialized to a
 * JSON string and handed to a script in the page, which turns assistant Markdown into sanitized
 * HTML and shows user text as plain bubbles. The WebView is created once. Later recompositions
 * push a new payload only when its text differs, and page-load completion pushes the newest
 * payload, so nothing sent before the script existed is lost. Image taps come back through a
 * JavaScript interface onto the main thread, links open outside the app, and the view is torn down
 * when the composable leaves.
 */
package cn.jalmeria.hbstart.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import cn.jalmeria.hbstart.ui.theme.canvas
import org.json.JSONArray
import org.json.JSONObject

// 把消息的渲染交给 WebView，所有富内容都由浏览器排版。
// marked + DOMPurify 处理 Markdown 与 HTML 清洗；
// NativeBridge 把图片点击交给 Kotlin。
@Composable
fun ChatConversation(
    messages: List<ChatMsg>,
    isStreaming: Boolean,
    onImageClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The payload is rebuilt only when the message list or streaming flag changes by equality, so
    // unrelated recompositions reuse the same string.
    val payload = remember(messages, isStreaming) { buildChatPayload(messages, isStreaming) }
    // The WebViewClient is created once in the factory, so onPageFinished reads this holder to get
    // the newest payload rather than the one captured at creation.
    val latestPayload = rememberUpdatedState(payload)
    // The bridge object also outlives recompositions, so it reads this holder to call whichever
    // tap lambda the caller passed last.
    val latestImageClick = rememberUpdatedState(onImageClick)
    // Set in the factory and read only by the dispose step, which needs the view to release it.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // Keyed on Unit, so the dispose block fires only when ChatConversation leaves the composition,
    // never on payload changes.
    DisposableEffect(Unit) {
        onDispose {
            // The bridge is detached first, then loading stops and the view is destroyed; a
            // destroyed WebView must not be used again, so the reference is cleared afterwards.
            webViewRef.value?.apply {
                removeJavascriptInterface("NativeBridge")
                stopLoading()
                destroy()
            }
            webViewRef.value = null
        }
    }

    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // The view fills whatever space the modifier gives the AndroidView.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // 启用脚本渲染，关闭宽视口、滚动条与越界回弹。
                settings.javaScriptEnabled = true
                // Wide viewport and overview mode are off, so the page lays out at device width as
                // its viewport meta tag asks; the page script uses no DOM storage.
                settings.domStorageEnabled = false
                settings.loadWithOverviewMode = false
                settings.useWideViewPort = false
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                overScrollMode = WebView.OVER_SCROLL_NEVER
                // Until the HTML paints its own CSS background, the view shows the theme's canvas
                // color.
                setBackgroundColor(canvas.toArgb())
                // The page calls NativeBridge.onImageClick with a URL it has already made
                // absolute.
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun onImageClick(src: String) {
                        // JavascriptInterface methods run on a WebView background thread, so the
                        // callback is posted to the main looper before it reaches Compose code.
                        Handler(Looper.getMainLooper()).post {
                            latestImageClick.value(src)
                        }
                    }
                }, "NativeBridge")
                webViewClient = object : WebViewClient() {
                    // Returning true for every request keeps the WebView on the chat document. The
                    // link is offered to any app handling ACTION_VIEW, and runCatching drops the
                    // exception thrown when none can start.
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        request.url?.let { link ->
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, link)) }
                        }
                        return true
                    }

                    // Renders once the document and its scripts have loaded, since pushes made
                    // earlier by update reach a page where hbRenderConversation is not yet defined
                    // and do nothing.
                    override fun onPageFinished(view: WebView, url: String?) {
                        super.onPageFinished(view, url)
                        renderConversation(view, latestPayload.value)
                    }
                }
                // The asset-folder base URL lets the relative marked.min.js and purify.min.js
                // script tags load from the app's assets.
                loadDataWithBaseURL("file:///android_asset/", CHAT_DOCUMENT, "text/html", "utf-8", null)
                webViewRef.value = this
            }
        },
        modifier = modifier,
        update = { webView ->
            if (webView.tag != payload) {
                // The tag records the last payload pushed, so an equal string on recomposition
                // causes no script call. If this first push lands before the page is ready,
                // onPageFinished delivers the same payload.
                webView.tag = payload
                renderConversation(webView, payload)
            }
        },
    )
}

/**
 * Produces a JSON array of objects with role, content, streaming and, optionally, images. The
 * streaming flag is true for at most one entry: the last message, only when isStreaming is set and
 * its role is "assistant". Example: three messages with isStreaming true and an "assistant" last
 * give false, false, true; with a "user" last, all three are false.
 */
private fun buildChatPayload(messages: List<ChatMsg>, isStreaming: Boolean): String {
    val normalizedMessages = JSONArray()
    messages.forEachIndexed { index, message ->
        val payloadMessage = JSONObject()
            .put("role", message.role)
            .put("content", message.content)
            .put("streaming", isStreaming && index == messages.lastIndex && message.role == "assistant")
        // The images key is omitted for messages without images, and the page treats a missing
        // list as none.
        if (message.images.isNotEmpty()) {
            payloadMessage.put("images", JSONArray(message.images.map(::absoluteChatImageUrl)))
        }
        normalizedMessages.put(payloadMessage)
    }
    return normalizedMessages.toString()
}

fun absoluteChatImageUrl(raw: String): String {
    val source = raw.trim()
    return when {
        source.startsWith("https://") || source.startsWith("http://") ||
            source.startsWith("data:") || source.startsWith("content:") ||
            source.startsWith("file:") -> source
        source.startsWith("//") -> "https:$source"
        source.startsWith("/") -> "$CHAT_MEDIA_BASE_URL$source"
        else -> "$CHAT_MEDIA_BASE_URL/$source"
    }
}

/**
 * The window check makes calls that arrive before the page script has run do nothing, and no
 * result callback is needed.
 */
private fun renderConversation(webView: WebView, payload: String) {
    // JSONObject.quote wraps the JSON text as an escaped string literal, so quotes and newlines in
    // messages cannot break the injected script. The page parses it back with JSON.parse and
    // returns silently on malformed text.
    webView.evaluateJavascript(
        "if(window.hbRenderConversation){window.hbRenderConversation(${JSONObject.quote(payload)});}",
        null,
    )
}

/**
 * The raw-string template also inserts this into the page script as MEDIA_BASE, so Kotlin and the
 * page resolve relative image paths against the same host.
 */
private const val CHAT_MEDIA_BASE_URL = "https://wiki.chat-media.example"

/**
 * hbRenderConversation matches messages to sections by index. It reuses a section when the role
 * matches and replaces it otherwise, redraws it only when the message's JSON signature changed,
 * and removes extra trailing sections. Any role other than "user" renders as assistant.
 * Tail-following is decided before any change: within 96px of the bottom, or an empty stream. The
 * page then scrolls on the next frame and again as pending images load. Assistant content goes
 * through marked then DOMPurify and falls back to plain text if either throws; an empty streaming
 * reply shows a spinner.
 */
private const val CHAT_DOCUMENT = """<!DOCTYPE html>
<html lang="zh-CN">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
<style>
  :root { color-scheme: light; }
  * { box-sizing: border-box; }
  html, body { margin: 0; min-height: 100%; background: #faf9f5; }
  body {
    color: #141413;
    font-family: Inter, -apple-system, BlinkMacSystemFont, "PingFang SC", "Microsoft YaHei", sans-serif;
    font-size: 14.5px;
    line-height: 1.55;
    overflow-wrap: anywhere;
  }
  #stream { display: flex; flex-direction: column; gap: 22px; padding: 18px 16px 28px; }
  .message { width: 100%; }
  .message.user { display: flex; flex-direction: column; align-items: flex-end; }
  .user-bubble {
    max-width: 86%; padding: 11px 15px; white-space: pre-wrap;
    background: #efe9de; border-radius: 20px 20px 6px 20px;
    color: #141413; font-size: 16px; line-height: 1.5;
  }
  .user-images {
    width: 90%; display: flex; justify-content: flex-end; gap: 8px;
    margin-top: 8px; padding-left: 12px; overflow-x: auto; scrollbar-width: none;
  }
  .user-images::-webkit-scrollbar { display: none; }
  .user-images img {
    width: 132px; height: 104px; flex: 0 0 auto; object-fit: cover;
    border-radius: 14px; background: #efe9de;
  }
  .assistant-head { display: flex; align-items: center; gap: 9px; margin-bottom: 8px; }
  .assistant-mark {
    width: 28px; height: 28px; border-radius: 50%; background: #141413; color: #faf9f5;
    display: inline-flex; align-items: center; justify-content: center; font-size: 14px; line-height: 1;
  }
  .assistant-name { font-size: 13px; line-height: 1; font-weight: 600; color: #141413; }
  .assistant-content { padding: 2px 4px 4px; }
  .assistant-content h1, .assistant-content h2, .assistant-content h3, .assistant-content h4 {
    font-family: "Songti SC", serif; font-weight: 500; color: #141413;
    margin: .5em 0 .25em; line-height: 1.2;
  }
  .assistant-content h1 { font-size: 19px; }
  .assistant-content h2 { font-size: 17px; }
  .assistant-content h3 { font-size: 15.5px; }
  .assistant-content h4 { font-size: 14.5px; }
  .assistant-content p { margin: .35em 0; }
  .assistant-content a { color: #cc785c; text-decoration: none; }
  .assistant-content img {
    display: block; max-width: 50%; height: auto; margin: .35em 0;
    border-radius: 8px; background: #efe9de;
  }
  .assistant-content ul, .assistant-content ol { margin: .35em 0; padding-left: 1.25em; }
  .assistant-content li { margin: .15em 0; }
  .assistant-content blockquote {
    margin: .4em 0; padding: .35em .7em; color: #3d3d3a;
    background: #efe9de; border-left: 3px solid #cc785c; border-radius: 0 6px 6px 0;
  }
  .assistant-content code {
    padding: .1em .35em; border-radius: 4px; background: #e6dfd8;
    font-family: monospace; font-size: .9em;
  }
  .assistant-content pre {
    margin: .4em 0; padding: 10px; overflow-x: auto; border-radius: 8px;
    background: #181715; color: #e6e0d2;
  }
  .assistant-content pre code { padding: 0; background: transparent; color: inherit; }
  .assistant-content table {
    display: block; width: 100%; margin: .4em 0; overflow-x: auto;
    border-collapse: collapse; font-size: 13px;
  }
  .assistant-content th, .assistant-content td { padding: 5px 8px; border: 1px solid #e6dfd8; text-align: left; }
  .assistant-content th { background: #efe9de; font-weight: 600; }
  .assistant-content hr { margin: .6em 0; border: 0; border-top: 1px solid #e6dfd8; }
  .thinking { display: flex; align-items: center; gap: 8px; color: #8e8b82; }
  .spinner {
    width: 15px; height: 15px; border: 2px solid rgba(204, 120, 92, .22);
    border-top-color: #cc785c; border-radius: 50%; animation: spin .75s linear infinite;
  }
  @keyframes spin { to { transform: rotate(360deg); } }
  img { -webkit-user-drag: none; }
</style>
<script src="marked.min.js"></script>
<script src="purify.min.js"></script>
</head>
<body>
<main id="stream"></main>
<script>
(function () {
  'use strict';
  var MEDIA_BASE = "$CHAT_MEDIA_BASE_URL";
  var stream = document.getElementById('stream');

  function absoluteUrl(raw) {
    var value = String(raw || '').trim();
    if (!value) return value;
    if (/^(https?:|data:|blob:|content:|file:)/i.test(value)) return value;
    if (value.indexOf('//') === 0) return 'https:' + value;
    if (value.charAt(0) === '/') return MEDIA_BASE + value;
    return MEDIA_BASE + '/' + value.replace(/^\.?\//, '');
  }

  function normalizeImages(root, followTail) {
    root.querySelectorAll('img').forEach(function (image) {
      var normalized = absoluteUrl(image.getAttribute('src'));
      if (normalized && image.src !== normalized) image.src = normalized;
      if (followTail && !image.complete) {
        image.addEventListener('load', scrollToBottom, { once: true });
      }
    });
  }

  function isNearBottom() {
    var page = document.scrollingElement || document.documentElement;
    return page.scrollHeight - page.scrollTop - page.clientHeight < 96;
  }

  function scrollToBottom() {
    var page = document.scrollingElement || document.documentElement;
    page.scrollTop = page.scrollHeight;
  }

  function renderAssistant(node, message, followTail) {
    var head = document.createElement('div');
    head.className = 'assistant-head';
    var mark = document.createElement('span');
    mark.className = 'assistant-mark';
    mark.textContent = '✦';
    var name = document.createElement('span');
    name.className = 'assistant-name';
    name.textContent = 'Nestwise Helper';
    head.appendChild(mark);
    head.appendChild(name);
    node.appendChild(head);

    var content = document.createElement('div');
    content.className = 'assistant-content';
    if (!message.content && message.streaming) {
      content.className += ' thinking';
      var spinner = document.createElement('span');
      spinner.className = 'spinner';
      var label = document.createElement('span');
      label.textContent = '正在思考…';
      content.appendChild(spinner);
      content.appendChild(label);
    } else {
      try {
        content.innerHTML = DOMPurify.sanitize(marked.parse(message.content || '', { breaks: false, gfm: true }));
      } catch (_) {
        content.textContent = message.content || '';
      }
    }
    node.appendChild(content);
    normalizeImages(content, followTail);
  }

  function renderUser(node, message, followTail) {
    if (message.content) {
      var bubble = document.createElement('div');
      bubble.className = 'user-bubble';
      bubble.textContent = message.content;
      node.appendChild(bubble);
    }
    if (message.images && message.images.length) {
      var images = document.createElement('div');
      images.className = 'user-images';
      message.images.forEach(function (url) {
        var image = document.createElement('img');
        image.alt = '用户上传图片';
        image.src = absoluteUrl(url);
        images.appendChild(image);
      });
      node.appendChild(images);
      normalizeImages(images, followTail);
    }
  }

  window.hbRenderConversation = function (rawPayload) {
    var messages;
    try { messages = JSON.parse(rawPayload); } catch (_) { return; }
    var followTail = isNearBottom() || stream.children.length === 0;

    messages.forEach(function (message, index) {
      var role = message.role === 'user' ? 'user' : 'assistant';
      var node = stream.children[index];
      if (!node || node.getAttribute('data-role') !== role) {
        var replacement = document.createElement('section');
        replacement.className = 'message ' + role;
        replacement.setAttribute('data-role', role);
        if (node) stream.replaceChild(replacement, node); else stream.appendChild(replacement);
        node = replacement;
      }

      var signature = JSON.stringify(message);
      if (node.__hbSignature !== signature) {
        node.__hbSignature = signature;
        while (node.firstChild) node.removeChild(node.firstChild);
        if (role === 'user') renderUser(node, message, followTail);
        else renderAssistant(node, message, followTail);
      }
    });

    while (stream.children.length > messages.length) {
      stream.removeChild(stream.lastChild);
    }
    if (followTail) requestAnimationFrame(scrollToBottom);
  };

  document.addEventListener('click', function (event) {
    var image = event.target && event.target.closest ? event.target.closest('img') : null;
    if (!image) return;
    event.preventDefault();
    event.stopPropagation();
    var source = absoluteUrl(image.currentSrc || image.getAttribute('src') || image.src);
    if (source && window.NativeBridge) NativeBridge.onImageClick(source);
  }, true);
})();
</script>
</body>
</html>"""
