package cn.jalmeria.hbstart.ui.components

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import cn.jalmeria.hbstart.Const
import cn.jalmeria.hbstart.HBApp
import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.muted
import java.net.URLEncoder
import kotlinx.coroutines.flow.first

/** 门户网页地址：path 接在 BASE_URL 后，附上短时 web token 以登录态打开。 */
fun portalWebUrl(path: String, webToken: String): String =
    Const.BASE_URL + path + (if ('?' in path) "&" else "?") + "token=" + URLEncoder.encode(webToken, "UTF-8")

/**
 * 在 App 内打开门户网页（如 "/resource/42"）：先用会话 token 换取短时 web token，再加载页面。
 * embedded = true 时由调用方提供顶栏；否则本页自己避开状态栏。
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(path: String, embedded: Boolean = false, modifier: Modifier = Modifier) {
    var url by remember(path) { mutableStateOf<String?>(null) }
    var error by remember(path) { mutableStateOf<String?>(null) }
    LaunchedEffect(path) {
        try {
            val session = HBApp.get().container.sessionStore.session.first { it.token.isNotEmpty() }
            url = portalWebUrl(path, Api.webToken(session.token).token)
        } catch (e: ApiClient.ApiException) {
            error = e.error.message ?: e.message
        } catch (e: Exception) {
            error = "页面加载失败"
        }
    }
    Box(
        (if (embedded) modifier else modifier.statusBarsPadding()).background(canvas),
        contentAlignment = Alignment.Center,
    ) {
        val page = url
        when {
            error != null -> Text(error!!, color = muted, style = MaterialTheme.typography.bodyMedium)
            page == null -> CircularProgressIndicator(color = coral)
            else -> AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // Links inside the portal stay in this view.
                        webViewClient = WebViewClient()
                    }
                },
                update = { if (it.url != page) it.loadUrl(page) },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
