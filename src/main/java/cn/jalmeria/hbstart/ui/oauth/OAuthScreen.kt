/*
 * Shows the progress and outcome of an OAuth authorization driven by OAuthViewModel, and returns
 * to the calling app when it succeeds. The composable starts vm.complete when non-empty params
 * arrive, watches vm.state, and shows a spinner, a success message, or an error with retry and
 * back buttons. On Done it opens the callback URI with an ACTION_VIEW intent in a new task, then
 * calls onDone. Retry sends the same params again.
 */
package cn.jalmeria.hbstart.ui.oauth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted

/**
 * Runs the OAuth authorization for the given params and, once done, opens the callback URI
 * to return to the calling app.
 */
@Composable
fun OAuthScreen(vm: OAuthViewModel, params: Map<String, String>, onDone: () -> Unit) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    // Keyed on params, so completion runs again only when the map changes, not on every
    // recomposition. An empty map starts nothing.
    LaunchedEffect(params) { if (params.isNotEmpty()) vm.complete(params) }
    // Keyed on state, so the effect runs once per state change. Copying state into the local s
    // allows the smart cast to Done, because a delegated property cannot be smart-cast.
    LaunchedEffect(state) {
        val s = state
        if (s is OAuthViewModel.State.Done) {
            // runCatching swallows a failed launch, such as no app handling the callback URI, so
            // onDone is still reached and the screen does not get stuck.
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the composition's
                // context is not an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.callback))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            onDone()
        }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(modifier = Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Surface(modifier = Modifier.size(64.dp), shape = CircleShape, color = coral) {}
            Spacer(modifier = Modifier.height(20.dp))
            // Binding the state to s here lets the Failed branch read s.message through a smart
            // cast.
            when (val s = state) {
                is OAuthViewModel.State.Idle, is OAuthViewModel.State.Working -> {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = coral, strokeWidth = 3.dp)
                    Spacer(modifier = Modifier.height(12.dp))
                    // Idle carries no client name, and Working may hold a null one; both cases
                    // fall back to the generic in-progress text.
                    val name = (s as? OAuthViewModel.State.Working)?.clientName
                    Text(
                        text = if (name != null) "正在为「$name」授权…" else "正在授权…",
                        color = ink, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                is OAuthViewModel.State.Done -> {
                    Text(text = "授权成功", color = coral, style = MaterialTheme.typography.headlineSmall)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = "即将返回原应用…", color = muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                }
                is OAuthViewModel.State.Failed -> {
                    Text(text = "授权失败", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.headlineSmall)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = s.message, color = muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                    Spacer(modifier = Modifier.height(16.dp))
                    // Retry calls complete directly with the same params, skipping the isNotEmpty
                    // check that guards the launch effect.
                    Button(onClick = { vm.complete(params) },
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = coral, contentColor = Color.White)) { Text("重试") }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Going back leaves without opening the callback URI, so the calling app gets
                    // no redirect.
                    Button(onClick = onDone,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = ink)) { Text("返回") }
                }
            }
        }
    }
}
