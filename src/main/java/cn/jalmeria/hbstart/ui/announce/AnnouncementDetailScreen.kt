/*
 * Shows one announcement by id. Loading starts only once the session has a token and runs again
 * whenever the id or token changes. Each recomposition reads vm.item and vm.error and shows the
 * announcement, the error text or a spinner, checked in that order.
 */
package cn.jalmeria.hbstart.ui.announce

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted

/** 公告详情：标题、更新时间、正文。 */
@Composable
fun AnnouncementDetailScreen(vm: AnnouncementDetailViewModel, id: Long, onBack: () -> Unit) {
    // Collected so the load effect below restarts when the token changes from empty to loaded.
    val session by vm.session.collectAsState()
    // Loads once the session's token has arrived; the placeholder session has none.
    LaunchedEffect(id, session.token) { if (session.token.isNotEmpty()) vm.load(id) }
    // The top bar carries only a fixed title and a back button; all data-driven content is in the
    // body.
    Scaffold(
        containerColor = canvas,
        topBar = {
            TopAppBar(
                title = ComposableSingletonsAnnouncementDetailScreenKt.titleLambda,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsAnnouncementDetailScreenKt.backIconLambda) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = canvas),
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Copied into a local val so the null and id checks below still hold for the rest of
            // the branch.
            val item = vm.item
            // The order matters: a matching item wins over an error. For example, with item 5
            // loaded, id 7 requested and no error yet, the spinner shows.
            when {
                // A loaded item stays on screen while another id loads, so only the id shown counts.
                item != null && item.id == id -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(item.title, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
                    // The timestamp line is left out entirely when updatedAt is empty.
                    if (item.updatedAt.isNotEmpty()) Text(item.updatedAt, color = muted, style = MaterialTheme.typography.labelSmall)
                    Text(item.content, color = ink, style = MaterialTheme.typography.bodyLarge)
                }
                // Reached only when no item for this id is loaded; an error is shown even if an
                // item for another id is still held.
                vm.error != null -> Text(vm.error!!, Modifier.align(Alignment.Center), color = muted)
                else -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = coral)
            }
        }
    }
}
