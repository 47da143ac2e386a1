/*
 * Shows the applications from the view model as a searchable list grouped by category, laid out
 * two tiles per row, with pull-to-refresh, a loading spinner and empty-state messages. The search
 * query and the search-open flag are local remembered state; data and loading are collected from
 * the view model as Compose state. The filtered list is grouped in order of first appearance and
 * split into rows of two AppTile items. A tap is sent to an internal screen, a relative link or an
 * external view intent. Each tile works out its own locked, paused and native state, and native
 * tiles get a NativeCornerBadge.
 */
package cn.jalmeria.hbstart.ui.apps

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.jalmeria.hbstart.data.Application
import cn.jalmeria.hbstart.ui.home.HomeViewModel
import cn.jalmeria.hbstart.ui.motion.MotionExpandVisibility
import cn.jalmeria.hbstart.ui.motion.motionClickable
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard
import cn.jalmeria.hbstart.ui.theme.surfaceCreamStrong

/**
 * 应用页：按分类分组展示；下拉刷新；空态；
 * 点击后 internalSlug=forms → onForms、financial_system → onFinancial，以 "/" 开头的链接走 onOpenLink，其余有链接则外链打开。
 */
@Composable
fun AppsScreen(
    vm: HomeViewModel,
    onOpenLink: (String, String) -> Unit = { _, _ -> },
    onForms: () -> Unit = {},
    onFinancial: () -> Unit = {},
) {
    // Data is used only to tell a first load (null) apart from a refresh of content that is
    // already shown.
    val data by vm.data.collectAsState()
    val loading by vm.loading.collectAsState()
    val context = LocalContext.current
    // Both values are held with remember, so they survive recomposition but are reset by a
    // configuration change.
    var query by remember { mutableStateOf("") }
    var searchOpen by remember { mutableStateOf(false) }
    // 按名称/描述本地过滤
    val appList = remember(vm.applications, query) {
        // The query is trimmed and lowercased once, so "  Mail " becomes "mail" and matches a
        // title such as "Webmail".
        val q = query.trim().lowercase()
        // A blank query returns the full list as it is, with no copy made.
        if (q.isEmpty()) vm.applications
        else vm.applications.filter {
            // A null description counts as empty, so only the title can match for such entries.
            it.title.lowercase().contains(q) || (it.description ?: "").lowercase().contains(q)
        }
    }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("应用", color = ink, style = MaterialTheme.typography.displayMedium, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            // Closing the search also clears the query, so the full list comes back even though
            // the hidden field would otherwise keep filtering.
            IconButton(onClick = { searchOpen = !searchOpen; if (!searchOpen) query = "" }) {
                Icon(if (searchOpen) Icons.Outlined.Clear else Icons.Outlined.Search, contentDescription = "搜索", tint = coral)
            }
        }
        MotionExpandVisibility(searchOpen) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                placeholder = { Text("搜索应用") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ink,
                    unfocusedTextColor = ink,
                    cursorColor = coral,
                    focusedBorderColor = coral,
                    unfocusedBorderColor = surfaceCard,
                ),
            )
        }
        // The loading flag drives the pull indicator, and pulling down calls vm.refresh().
        PullToRefreshBox(
            isRefreshing = loading,
            onRefresh = { vm.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The branches are checked in order: the spinner wins over the empty message, so an
            // empty list during the first load shows the spinner and not "暂无应用".
            when {
                // The full-screen spinner appears only when nothing has loaded yet. During a
                // refresh with existing data, the list stays visible under the pull indicator.
                loading && data == null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = coral)
                }
                // The message depends on the query, so a search with no hits reads differently
                // from having no applications at all.
                appList.isEmpty() -> Box(Modifier.fillMaxSize().padding(40.dp), Alignment.Center) {
                    Text(
                        if (query.isNotBlank()) "没有匹配的应用" else "暂无应用",
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                else -> {
                    // linkedMapOf keeps categories in the order they first appear in the filtered
                    // list.
                    val grouped = linkedMapOf<String, MutableList<Application>>()
                    for (a in appList) {
                        // A null, empty or whitespace-only category falls into "未分类". Categories
                        // are trimmed, so " Tools " and "Tools" share one group.
                        val key = a.category?.trim()?.takeIf { it.isNotEmpty() } ?: "未分类"
                        grouped.getOrPut(key) { mutableListOf() }.add(a)
                    }
                    // Headers are hidden only when every app is uncategorised. A single group
                    // "Tools" still shows its header, while a single "未分类" group does not.
                    val showHeaders = grouped.size > 1 || (grouped.size == 1 && !grouped.containsKey("未分类"))
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        for ((category, apps) in grouped) {
                            if (showHeaders) {
                                // Header keys carry a "head_" prefix so they differ from the row
                                // keys built from the same category name.
                                item(key = "head_$category") {
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 4.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(category, color = ink, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
                                        // The count is the size of the group after filtering, so
                                        // it shrinks while searching.
                                        Text("${apps.size} 个", color = muted, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                            // Groups are split into pairs: five apps become rows of 2, 2 and 1.
                            val rows = apps.chunked(2)
                            rows.forEachIndexed { index, row ->
                                item(key = "${category}_row_$index") {
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 16.dp, vertical = 6.dp),
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        // Each tile takes an equal weight, so two tiles split the
                                        // row width evenly.
                                        for (application in row) {
                                            AppTile(
                                                application = application,
                                                modifier = Modifier.weight(1f),
                                                onClick = {
                                                    when {
                                                        // Order matters: internalSlug routing wins over any
                                                        // link, and relative "/" links are checked before
                                                        // falling back to an external ACTION_VIEW. An empty
                                                        // link with no known slug, or a link that no installed
                                                        // app opens, does nothing.
                                                        application.internalSlug == "forms" -> onForms()
                                                        application.internalSlug == "financial_system" -> onFinancial()
                                                        application.link.isNotEmpty() && application.link.startsWith("/") -> onOpenLink(application.link, application.title)
                                                        application.link.isNotEmpty() -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(application.link))) }
                                                    }
                                                },
                                            )
                                        }
                                        // The spacer fills the empty second slot, so a lone tile
                                        // keeps half the width instead of stretching across the
                                        // row.
                                        if (row.size == 1) {
                                            Spacer(Modifier.weight(1f))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one application card. Clicks are enabled only when the tile is neither locked nor
 * paused, and the subtitle reports whichever of those states applies.
 */
@Composable
private fun AppTile(
    application: Application,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // An empty link locks the tile even when an internalSlug is set, so such a tile cannot be
    // tapped.
    val locked = application.groupRestricted || application.link.isEmpty()
    // Only the value 1 means paused; 0 or any other value counts as active.
    val paused = application.isPaused == 1
    // Native is worked out from any of the three conditions. It only controls the badge and has no
    // effect on routing, which the caller decides.
    val native = application.isInternal == 1 || application.internalSlug.orEmpty().isNotBlank() || application.link.startsWith("/")
    // Passing enabled = !locked && !paused to motionClickable disables taps for locked or paused
    // apps.
    Surface(
        modifier = modifier.fillMaxWidth().motionClickable(enabled = !locked && !paused, onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = surfaceCard,
    ) {
        // A Box is used so the badge can overlay the top-right corner above the column content.
        Box(contentAlignment = Alignment.TopStart) {
            Column(Modifier.padding(14.dp)) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(surfaceCreamStrong, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.Apps, contentDescription = null, tint = coral, modifier = Modifier.size(24.dp))
                }
                Spacer(Modifier.size(10.dp))
                Text(
                    application.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = ink,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.size(2.dp))
                Text(
                    when {
                        // Paused is checked first, so an app that is both paused and
                        // group-restricted shows "暂停服务".
                        paused -> "暂停服务"
                        // A locked app that is not group-restricted can only have an empty link
                        // here, which is shown as "需登录".
                        locked -> if (application.groupRestricted) "无权限" else "需登录"
                        else -> application.description?.takeIf { it.isNotBlank() } ?: "打开应用"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The badge is aligned to TopEnd inside the card's Box, so it sits in the card's
            // corner whatever the content height.
            if (native) {
                NativeCornerBadge(Modifier.align(Alignment.TopEnd))
            }
        }
    }
}

/**
 * Draws a 58dp corner flag: a coral triangle with a small white label on top of it.
 */
@Composable
private fun NativeCornerBadge(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.size(58.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The path runs from the top-left corner to the top-right, then down to the
            // bottom-right, and closes along the diagonal. This fills the upper-right half of the
            // square.
            val path = Path().apply {
                moveTo(0f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width, size.height)
                close()
            }
            drawPath(path, color = coral)
        }
        // Top-end alignment plus the padding keeps the short label inside the filled triangle
        // rather than over the transparent half.
        Text(
            "原生",
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(start = 0.dp, top = 7.dp, end = 3.dp),
        )
    }
}
