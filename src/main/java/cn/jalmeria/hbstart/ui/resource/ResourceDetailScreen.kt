/*
 * Shows one resource as a page with a top bar and back button; the body is an embedded web view
 * loaded from a route built from the resource id, so the content comes from that web page rather
 * than native UI.
 */
package cn.jalmeria.hbstart.ui.resource

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.jalmeria.hbstart.ui.components.WebViewScreen
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink

/**
 * The caller owns navigation, since the back icon only invokes onBack; resourceId goes into the
 * path unchanged, so id 42 loads /resource/42.
 */
@Composable
fun ResourceDetailScreen(resourceId: Long, onBack: () -> Unit) {
    // The Scaffold's content padding is applied to the web view so the page starts below the top
    // bar instead of under it.
    Scaffold(
        containerColor = canvas,
        topBar = {
            TopAppBar(
                title = { Text("资源", color = ink, style = MaterialTheme.typography.titleMedium) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回", tint = coral)
                    }
                },
            )
        },
    ) { padding ->
        WebViewScreen(
            path = "/resource/$resourceId",
            embedded = true,
            modifier = Modifier.fillMaxSize().padding(padding),
        )
    }
}
