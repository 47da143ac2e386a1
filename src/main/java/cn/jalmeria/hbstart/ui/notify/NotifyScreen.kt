package cn.jalmeria.hbstart.ui.notify

import android.widget.Toast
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.Announcement
import cn.jalmeria.hbstart.data.AppNotification
import cn.jalmeria.hbstart.ui.home.HomeViewModel
import cn.jalmeria.hbstart.ui.motion.motionClickable
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.mutedSoft
import cn.jalmeria.hbstart.ui.theme.surfaceCard

/**
 * 通知页：公告在上，通知在下。下拉刷新；点按标记已读，左滑删除；滑到底部时加载更早的通知。
 */
@Composable
fun NotifyScreen(vm: NotifyViewModel, homeVm: HomeViewModel, onOpenAnnouncement: (Long) -> Unit) {
    val items by vm.items.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    val toast by vm.toast.collectAsState()
    val session by vm.session.collectAsState()
    val announcements by homeVm.announcementsFlow.collectAsState()
    val context = LocalContext.current
    var confirmClear by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // The placeholder session has no token, so the first refresh waits for the real one.
    LaunchedEffect(session.token) { if (session.token.isNotEmpty()) vm.refresh() }
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.consumeToast()
        }
    }
    val atEnd by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= 0 && last == listState.layoutInfo.totalItemsCount - 1
        }
    }
    // An older page is asked for each time the end is reached with a longer list; an empty page
    // leaves the list as it is, which ends the paging.
    LaunchedEffect(atEnd, items.size) {
        if (atEnd && items.isNotEmpty() && session.token.isNotEmpty()) runCatching { vm.center.loadMore(session.token) }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("通知", Modifier.weight(1f), color = ink, fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.displayMedium)
            TextButton(onClick = vm::markAllRead, content = ComposableSingletonsNotifyScreen.markAllReadButtonLabel)
            TextButton(onClick = { confirmClear = true }, content = ComposableSingletonsNotifyScreen.clearAllButtonContent)
        }
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = vm::refresh, modifier = Modifier.fillMaxSize()) {
            val notifyItems = remember(items, vm) { NotifyListItems(items, vm) }
            val announceItems = remember(announcements, onOpenAnnouncement) { AnnounceListItems(announcements, onOpenAnnouncement) }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (announcements.isNotEmpty()) {
                    item { Text("公告", color = muted, style = MaterialTheme.typography.labelLarge) }
                    items(announcements.size, key = { "a" + announcements[it].id }) { announceItems(this, it) }
                    item { Text("通知", color = muted, style = MaterialTheme.typography.labelLarge) }
                }
                if (items.isEmpty()) {
                    item { Text("暂无通知", Modifier.padding(vertical = 24.dp), color = muted) }
                }
                items(items.size, key = { items[it].id }) { notifyItems(this, it) }
            }
        }
    }

    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = ComposableSingletonsNotifyScreen.clearAllDialogTitle,
            confirmButton = {
                TextButton(onClick = { confirmClear = false; vm.clearAll() }, content = ComposableSingletonsNotifyScreen.confirmClearButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }, content = ComposableSingletonsNotifyScreen.cancelButtonLabel)
            },
        )
    }
}

/** 一条通知：未读时标题加粗并带珊瑚色圆点。 */
@Composable
fun NotifyCard(item: AppNotification, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().motionClickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = surfaceCard,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            if (!item.isRead) {
                Surface(Modifier.padding(top = 6.dp).size(8.dp), shape = CircleShape, color = coral) {}
                Spacer(Modifier.size(8.dp))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.title, color = ink, fontWeight = if (item.isRead) FontWeight.Normal else FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall)
                if (item.body.isNotEmpty()) Text(item.body, color = if (item.isRead) muted else body, style = MaterialTheme.typography.bodySmall)
                Text(item.createdAt, color = mutedSoft, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** 左滑（从尾向首）删除；背景见 [ComposableSingletonsNotifyScreen.swipeDismissBackground]。 */
@Composable
fun SwipeToDeleteItem(onDelete: () -> Unit, content: @Composable () -> Unit) {
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) { onDelete(); true } else false
        },
    )
    SwipeToDismissBox(
        state = state,
        backgroundContent = ComposableSingletonsNotifyScreen.swipeDismissBackground,
        enableDismissFromStartToEnd = false,
    ) { content() }
}

/** 一条公告：标题与更新时间，点按打开详情。 */
@Composable
fun AnnounceCardRow(item: Announcement, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().motionClickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = surfaceCard,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            if (item.updatedAt.isNotEmpty()) Text(item.updatedAt, color = mutedSoft, style = MaterialTheme.typography.labelSmall)
        }
    }
}
