/*
 * Renders the home content feed: a title row with a search toggle, a row of category chips, and a
 * pull-to-refresh list of cards built from the view model's feed. Loading, error and data come
 * from the view model's flows, while the query, search visibility and selected category are local
 * UI state. On each composition the feed is filtered by category and by a case-insensitive text
 * query, then shown as either a loading spinner, an error with retry, an empty message, or a list
 * of cards. The first match is shown as a featured card only when no filter is active, and taps on
 * any card are routed to the article or resource callback by item type.
 */
package cn.jalmeria.hbstart.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.jalmeria.hbstart.ui.components.ContentCard
import cn.jalmeria.hbstart.ui.components.FeaturedCard
import cn.jalmeria.hbstart.ui.components.typeColor
import cn.jalmeria.hbstart.ui.components.typeLabel
import cn.jalmeria.hbstart.ui.motion.MotionExpandVisibility
import cn.jalmeria.hbstart.ui.motion.motionClickable
import cn.jalmeria.hbstart.ui.motion.MotionEaseOut
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard

/** 首页内容 featured+list（分类/搜索 client-side）。支持下拉刷新。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onOpenArticle: (Long) -> Unit,
    onOpenResource: (Long) -> Unit,
    onOpenAnnouncement: (Long) -> Unit,
    state: LazyListState = rememberLazyListState(),
) {
    // These are collected from the view model, so any emission from these flows recomposes the
    // screen.
    val data by vm.data.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    // Held with remember, so the query, search visibility and selected category reset when this
    // composable leaves composition.
    var query by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }
    var category by remember { mutableStateOf(Category.All) }

    // The filter reruns only when the feed reference returned by vm.contentFeed, the query or the
    // category changes; otherwise the previous filtered list is reused.
    val list = remember(vm.contentFeed, query, category) {
        // The query is normalised once before the loop, e.g. "  PDF " becomes "pdf", and then
        // compared against lowercased title and summary.
        val q = query.trim().lowercase()
        vm.contentFeed.filter { item ->
            val cOk = category == Category.All || category(item) == category
            // A blank query matches everything; otherwise the query must be a substring of the
            // title or the summary, and the meta line is not searched.
            val qOk = q.isEmpty() ||
                toDisplay(item).let { it.title.lowercase().contains(q) || it.summary.lowercase().contains(q) }
            cOk && qOk
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("内容", Modifier.weight(1f), color = ink, fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.displayMedium)
            // Closing the search also clears the query, so a hidden field can never keep filtering
            // the list.
            IconButton(onClick = { expanded = !expanded; if (!expanded) query = "" }) {
                Icon(if (expanded) Icons.Outlined.Clear else Icons.Outlined.Search, "搜索", tint = coral)
            }
        }
        MotionExpandVisibility(expanded) {
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                placeholder = { Text("搜索") },
                singleLine = true, shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = ink, unfocusedTextColor = ink,
                    cursorColor = coral, focusedBorderColor = coral, unfocusedBorderColor = surfaceCard))
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip is drawn per Category entry, in declaration order, and tapping a chip
            // replaces the current selection.
            for (c in Category.entries) {
                val selected = category == c
                // Each chip animates its own background and text colour over 140 ms when it
                // becomes selected or deselected.
                val bg by animateColorAsState(if (selected) coral else Color.Transparent,
                    tween(140, easing = MotionEaseOut), label = "category background")
                val textColor by animateColorAsState(if (selected) Color.White else muted,
                    tween(140, easing = MotionEaseOut), label = "category label")
                Surface(
                    modifier = Modifier.motionClickable(onClick = { category = c }),
                    shape = RoundedCornerShape(8.dp),
                    color = bg,
                ) {
                    Text(c.label, Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = textColor, style = MaterialTheme.typography.labelMedium)
                }
            }
        }

        // The full-screen spinner appears only before any data has arrived; later refreshes show
        // through the pull-to-refresh indicator instead.
        if (loading && data == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = coral) }
        } else if (error != null && data == null) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error!!, color = muted, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.size(8.dp))
                    TextButton(onClick = { vm.refresh() }) { Text("重试") }
                }
            }
        } else {
            PullToRefreshBox(isRefreshing = loading, onRefresh = { vm.refresh() }, modifier = Modifier.fillMaxSize()) {
                if (list.isEmpty()) {
                    Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                        // The empty text depends on the query, so with a non-blank query an empty
                        // result reads as "no matches".
                        Text(if (query.isNotBlank()) "没有匹配的内容" else "暂无内容", color = muted, style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = state,
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Featured mode needs both a blank query and the All category; any active
                        // filter shows every match as a plain card.
                        val showFeatured = query.isBlank() && category == Category.All
                        if (showFeatured) {
                            item {
                                // list.first() cannot throw here because this branch runs only
                                // when list is non-empty.
                                val head = list.first()
                                val d = toDisplay(head)
                                FeaturedCard(d.title, d.summary, typeLbl(head), tint(head), d.meta) {
                                    open(head, onOpenArticle, onOpenResource)
                                }
                            }
                        }
                        // The featured item is dropped from the remaining cards so it does not
                        // appear twice.
                        val rest = if (showFeatured) list.drop(1) else list
                        items(rest.size) { i ->
                            val item = rest[i]
                            val d = toDisplay(item)
                            ContentCard(d.title, d.summary, typeLbl(item), tint(item), d.meta, {
                                open(item, onOpenArticle, onOpenResource)
                            })
                        }
                        item { Spacer(Modifier.height(16.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Articles always map to Article; a resource maps by resType, and any value other than "pdf" or
 * "video" falls back to Link.
 */
private fun category(item: HomeViewModel.FeedItem): Category = when (item) {
    is HomeViewModel.FeedItem.ArticleItem -> Category.Article
    is HomeViewModel.FeedItem.ResourceItem -> when (item.resource.resType) {
        "pdf" -> Category.Pdf
        "video" -> Category.Video
        else -> Category.Link
    }
}

private fun toDisplay(item: HomeViewModel.FeedItem): Display = when (item) {
    is HomeViewModel.FeedItem.ArticleItem -> {
        val a = item.article
        // Builds the meta line from the parts that are present, joined by " · "; e.g. category
        // "News" with an empty updatedAt gives "News", and when both parts are missing it gives
        // "".
        Display(a.title, a.summary ?: "", listOfNotNull(a.category, a.updatedAt.takeIf { it.isNotEmpty() }).joinToString(" · "))
    }
    is HomeViewModel.FeedItem.ResourceItem -> {
        val r = item.resource
        // For resources, a blank author and an empty updatedAt are each left out, the same way as
        // the article parts.
        Display(r.title, r.summary ?: "", listOfNotNull(r.author?.takeIf { it.isNotBlank() }, r.updatedAt.takeIf { it.isNotEmpty() }).joinToString(" · "))
    }
}
/**
 * Articles pass a null type and true, while resources pass their resType and false.
 */
private fun tint(item: HomeViewModel.FeedItem): Color = when (item) {
    is HomeViewModel.FeedItem.ArticleItem -> typeColor(null, true)
    is HomeViewModel.FeedItem.ResourceItem -> typeColor(item.resource.resType, false)
}
private fun typeLbl(item: HomeViewModel.FeedItem): String = when (item) {
    is HomeViewModel.FeedItem.ArticleItem -> typeLabel(null, true)
    is HomeViewModel.FeedItem.ResourceItem -> typeLabel(item.resource.resType, false)
}
/**
 * Sends the article or resource id to the matching callback; a FeaturedCard tap and a ContentCard
 * tap both go through here.
 */
private fun open(item: HomeViewModel.FeedItem, onArticle: (Long) -> Unit, onResource: (Long) -> Unit) {
    when (item) {
        is HomeViewModel.FeedItem.ArticleItem -> onArticle(item.article.id)
        is HomeViewModel.FeedItem.ResourceItem -> onResource(item.resource.id)
    }
}
