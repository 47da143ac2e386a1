package cn.jalmeria.hbstart.ui.article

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
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted

/** 文章详情：标题、摘要（AI 摘要）、正文。 */
@Composable
fun ArticleDetailScreen(vm: ArticleDetailViewModel, id: Long, onBack: () -> Unit) {
    val session by vm.session.collectAsState()
    // Loads once the session's token has arrived; the placeholder session has none.
    LaunchedEffect(id, session.token) { if (session.token.isNotEmpty()) vm.load(id) }
    Scaffold(
        containerColor = canvas,
        topBar = {
            TopAppBar(
                title = ComposableSingletonsArticleDetailScreenKt.title,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsArticleDetailScreenKt.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = canvas),
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val article = vm.article
            when {
                vm.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = coral)
                vm.error != null -> Text(vm.error!!, Modifier.align(Alignment.Center), color = muted)
                article != null -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(article.title, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
                    val meta = listOfNotNull(article.category, article.updatedAt.takeIf { it.isNotEmpty() }).joinToString(" · ")
                    if (meta.isNotEmpty()) Text(meta, color = muted, style = MaterialTheme.typography.labelSmall)
                    if (!article.aiDigest.isNullOrBlank()) Text(article.aiDigest, color = body, style = MaterialTheme.typography.bodyMedium)
                    Text(article.content ?: article.summary.orEmpty(), color = ink, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}
