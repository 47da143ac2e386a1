/*
 * Renders the forms screen: on entry it asks the view model to load once, then watches its list
 * and loading flows and shows a spinner, an empty hint or a scrolling list of cards. A local tab
 * index picks which half of the loaded response is shown, the to-fill forms or the created ones.
 * The same index decides where a card tap goes: the fill screen or the responses screen. The
 * floating add button calls onOpenEdit with a null id. FormCard builds each row's icon and
 * one-line summary, and EmptyHint fills the space when there is nothing to list.
 */
package cn.jalmeria.hbstart.ui.forms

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.jalmeria.hbstart.data.HbForm
import cn.jalmeria.hbstart.ui.motion.motionClickable
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.hairline
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard

/** 表单列表：顶部两个 Tab。「待填写」点项进填写，「已创建」点项进回收列表；右下角 + 新建表单。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FormListScreen(vm: FormViewModel, onBack: () -> Unit, onOpenFill: (Long) -> Unit, onOpenEdit: (Long?) -> Unit, onOpenResponses: (Long) -> Unit) {
    // The branches below treat a null list as not loaded yet, and a non-null list with empty parts
    // as truly empty.
    val list by vm.list.collectAsState()
    val loading by vm.loading.collectAsState()
    // Held with remember, so it survives recomposition but goes back to 0 when the screen leaves
    // the composition.
    var tab by remember { mutableIntStateOf(0) } // 0=待填写（别人发我的），1=已创建（我发别人的）
    // Keyed on Unit, so loadList runs once when the screen enters composition, not on each
    // recomposition or tab switch; both tabs read from the same response.
    LaunchedEffect(Unit) { vm.loadList() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("表单", color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = ink) } },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { onOpenEdit(null) }, containerColor = coral) {
                Icon(Icons.Filled.Add, contentDescription = "新建表单", tint = Color.White)
            }
        },
        containerColor = canvas,
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            SecondaryTabRow(selectedTabIndex = tab, containerColor = canvas) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("待填写") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("已创建") })
            }
            // The spinner shows only while nothing has loaded yet; once a list exists, a later
            // reload keeps the old data on screen instead of blanking it.
            if (loading && list == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = coral) }
            } else {
                // Copied into a local val so the smart cast to non-null works, which a delegated
                // property does not allow.
                val resp = list
                // Reached when loading is false but no list has arrived yet, so a text hint shows
                // instead of a spinner.
                if (resp == null) { EmptyHint("加载中…") } else {
                    val items = if (tab == 0) resp.toFill else resp.created
                    if (items.isEmpty()) {
                        // For example, tab 1 with an empty created list shows the two-line hint
                        // that points at the add button.
                        EmptyHint(if (tab == 0) "暂无待填表单" else "还没有创建过表单\n点右下角 + 新建")
                    } else {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Keys rows by form id so they keep their identity across reloads;
                            // LazyColumn throws if two items in one list share an id.
                            items(items, key = { it.id }) { f ->
                                val isToFill = tab == 0
                                // The lambda reads tab when it is clicked, not when it is built,
                                // so it always opens the current tab's destination; it is rebuilt
                                // only when a callback or the form changes.
                                val onItemClick = remember(onOpenFill, f, onOpenResponses) {
                                    { if (tab == 0) onOpenFill(f.id) else onOpenResponses(f.id) }
                                }
                                FormCard(f, isToFill, onItemClick)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FormCard(f: HbForm, isToFill: Boolean, onClick: () -> Unit) {
    // The whole card is the tap target, not just the title.
    Surface(modifier = Modifier.fillMaxWidth().motionClickable(onClick = onClick), shape = RoundedCornerShape(14.dp), color = surfaceCard) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                // The icon tells the two tabs apart: an assignment icon for forms to fill, a
                // document icon for forms this user created.
                Icon(if (isToFill) Icons.Outlined.Assignment else Icons.Outlined.Description, null, Modifier.size(24.dp), tint = coral)
            }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.fillMaxWidth()) {
                Text(f.title, style = MaterialTheme.typography.titleMedium, color = ink, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(2.dp))
                // Known status codes get labels; any other value is shown unchanged, so an unknown
                // code such as "archived" stays "archived".
                val status = when (f.status) { "open" -> "进行中"; "draft" -> "草稿"; "closed" -> "已结束"; else -> f.status }
                // For example, a to-fill form already filled with status "open" gives "已填·可改 ·
                // <creatorName> · 进行中". A created form with respCount 3, targetTotal 10 and status
                // "closed" gives "已收 3 / 10 · 已结束". With a null targetTotal it gives "已收 3 · 已结束".
                val summary = if (isToFill) {
                    (if (f.filled) "已填·可改 · " else "") + "${f.creatorName} · $status"
                } else {
                    "已收 ${f.respCount}" + (f.targetTotal?.let { " / $it" } ?: "") + " · $status"
                }
                Text(summary, style = MaterialTheme.typography.bodySmall, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

@Composable
private fun EmptyHint(text: String) {
    // fillMaxSize centres the hint in whatever space is left under the tab row.
    Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.Inbox, null, Modifier.size(48.dp), tint = hairline)
            Spacer(Modifier.height(12.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium, color = muted)
        }
    }
}
