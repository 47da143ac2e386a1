/*
 * Keeps all of the logged-in navigation in one remembered MainSurface value, a tab plus a Dest, so
 * a single assignment changes both together and MotionFadeThrough animates between whole surfaces.
 * Tab taps and notification intents replace the whole surface with Dest.None. The open and close
 * lambdas change only dest, so the tab under an opened page is kept. The view models are created
 * once for as long as this composable stays in composition, so their state outlives tab switches;
 * homeVm and calendarVm are each shared by more than one screen. Three effects start
 * NotificationService, run a foreground check on resume, and follow later notification intents.
 */
package cn.jalmeria.hbstart.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.util.Consumer
import androidx.lifecycle.compose.LifecycleResumeEffect
import cn.jalmeria.hbstart.HBApp
import cn.jalmeria.hbstart.MainActivity
import cn.jalmeria.hbstart.data.notify.NotificationService
import cn.jalmeria.hbstart.ui.announce.AnnouncementDetailScreen
import cn.jalmeria.hbstart.ui.announce.AnnouncementDetailViewModel
import cn.jalmeria.hbstart.ui.apps.AppsScreen
import cn.jalmeria.hbstart.ui.article.ArticleDetailScreen
import cn.jalmeria.hbstart.ui.article.ArticleDetailViewModel
import cn.jalmeria.hbstart.ui.calendar.CalendarScreen
import cn.jalmeria.hbstart.ui.calendar.CalendarViewModel
import cn.jalmeria.hbstart.ui.chat.ChatScreen
import cn.jalmeria.hbstart.ui.chat.ChatViewModel
import cn.jalmeria.hbstart.ui.components.WebViewScreen
import cn.jalmeria.hbstart.ui.expense.ExpenseScreen
import cn.jalmeria.hbstart.ui.forms.FormCollectorScreen
import cn.jalmeria.hbstart.ui.home.HomeScreen
import cn.jalmeria.hbstart.ui.home.HomeViewModel
import cn.jalmeria.hbstart.ui.motion.MotionBottomBar
import cn.jalmeria.hbstart.ui.motion.MotionFadeThrough
import cn.jalmeria.hbstart.ui.notify.NotifyScreen
import cn.jalmeria.hbstart.ui.notify.NotifyViewModel
import cn.jalmeria.hbstart.ui.profile.ProfileScreen
import cn.jalmeria.hbstart.ui.profile.SubmitScreen
import cn.jalmeria.hbstart.ui.resource.ResourceDetailScreen
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard

/**
 * 登录后的主界面：底部五个标签页，其余页面（[Dest]）打开时覆盖标签页并隐藏底栏。
 * 系统返回键关闭当前页面；通知点击（extra_tab=notify）每次都切到通知页。
 */
@Composable
fun MainScaffold(notifyVm: NotifyViewModel, initialTab: Tab, onLogout: () -> Unit) {
    // The session store comes from the app-wide container, so every view model here reads the same
    // session.
    val app = HBApp.get()
    val store = app.container.sessionStore
    val context = LocalContext.current
    // remember has no key, so initialTab is read only on the first composition; later values
    // passed in are ignored, which is why new intents are handled separately below.
    var surface by remember { mutableStateOf(MainSurface(initialTab, Dest.None)) }
    // Created once and reused across tab switches; homeVm also feeds the Apps and Notify tabs.
    val homeVm = remember { HomeViewModel(store) }
    // The Calendar tab and Dest.Calendar both render this same instance, so they show the same
    // state.
    val calendarVm = remember { CalendarViewModel(store) }
    val chatVm = remember { ChatViewModel(store) }
    val articleVm = remember { ArticleDetailViewModel(store) }
    val announcementVm = remember { AnnouncementDetailViewModel(store) }
    // Collected as state so the resume effect and ProfileScreen recompose when the session or
    // unread count changes.
    val session by notifyVm.session.collectAsState()
    val unread by notifyVm.unread.collectAsState()

    // Only dest changes, so the tab is kept: on the Apps tab, open(Dest.Expense) followed by close
    // lands back on Apps.
    val open: (Dest) -> Unit = { surface = surface.copy(dest = it) }
    val close: () -> Unit = { surface = surface.copy(dest = Dest.None) }

    // The push service keeps the SSE stream and the poll loop running while logged in.
    LaunchedEffect(Unit) { context.startService(Intent(context, NotificationService::class.java)) }
    // Back in the foreground: refresh and post what was missed (also once the token has loaded).
    LifecycleResumeEffect(session.token) {
        // An empty token means the session has not loaded yet; because the effect is keyed on the
        // token, it runs again once the token arrives.
        if (session.token.isNotEmpty()) notifyVm.checkFromForeground()
        // Nothing is started on resume that needs stopping on pause.
        onPauseOrDispose { }
    }
    // MainActivity only sets initialTab, which does not change when it is already Notify, so each
    // notification tap is followed here.
    DisposableEffect(context) {
        // If the context is not a ComponentActivity, the cast gives null and no listener is
        // registered.
        val activity = context as? ComponentActivity
        // Only the "notify" extra acts, and it replaces the whole surface, so any open page is
        // closed as well.
        val listener = Consumer<Intent> { intent ->
            if (intent.getStringExtra(MainActivity.EXTRA_TAB) == "notify") surface = MainSurface(Tab.Notify, Dest.None)
        }
        activity?.addOnNewIntentListener(listener)
        // Removed under the same activity it was added to, so the listener does not outlive this
        // composition.
        onDispose { activity?.removeOnNewIntentListener(listener) }
    }
    // Enabled only while a page is open; on a tab with no page, Back falls through to the
    // activity.
    BackHandler(enabled = surface.dest != Dest.None, onBack = close)

    Scaffold(
        containerColor = canvas,
        bottomBar = {
            MotionBottomBar(visible = surface.dest == Dest.None) {
                // The bar is hidden whenever a Dest is open, because the visible flag above is
                // tied to Dest.None.
                NavigationBar(containerColor = surfaceCard) {
                    // The bar items follow the declaration order of Tab.entries.
                    Tab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = surface.tab == tab,
                            onClick = { surface = MainSurface(tab, Dest.None) },
                            icon = {
                                if (tab == Tab.Notify && unread > 0) {
                                    // Counts above 99 are capped: 150 shows "99+" and 7 shows "7";
                                    // with 0, no badge is drawn at all.
                                    BadgedBox(badge = { Badge { Text(if (unread > 99) "99+" else "$unread") } }) {
                                        // A null contentDescription leaves the icon unlabeled for
                                        // accessibility; the text label below names the tab.
                                        Icon(tabIcon(tab), null)
                                    }
                                } else Icon(tabIcon(tab), null)
                            },
                            label = { Text(tab.label) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = coral, selectedTextColor = coral,
                                unselectedIconColor = muted, unselectedTextColor = muted,
                                indicatorColor = Color.White,
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        MotionFadeThrough(targetState = surface, label = "main surface") { s ->
            when (val dest = s.dest) {
                is Dest.Article -> ArticleDetailScreen(articleVm, dest.id, close)
                is Dest.Announcement -> AnnouncementDetailScreen(announcementVm, dest.id, close)
                is Dest.Resource -> ResourceDetailScreen(dest.id, close)
                is Dest.InternalApp -> InternalAppScreen(dest.title, dest.path, close)
                // Full-screen pages get no Scaffold padding, since the bottom bar is hidden while
                // they are open.
                Dest.Expense -> ExpenseScreen(onExit = close)
                Dest.FormCollector -> FormCollectorScreen(onExit = close)
                Dest.Chat -> ChatScreen(chatVm, close)
                Dest.Submit -> SubmitScreen(close)
                // Unlike the other pages, Calendar keeps the Scaffold padding and shares
                // calendarVm with the Calendar tab.
                Dest.Calendar -> Box(Modifier.fillMaxSize().padding(padding)) { CalendarScreen(calendarVm) }
                // Settings has no page of its own.
                Dest.None, Dest.Settings -> Box(Modifier.fillMaxSize().padding(padding)) {
                    // Tab content is shown only when no page is open or for Settings; each
                    // callback turns an id into a Dest and opens it.
                    when (s.tab) {
                        // Articles, resources and announcements each open their own detail Dest,
                        // keyed by the id the callback passes.
                        Tab.Content -> HomeScreen(
                            homeVm,
                            onOpenArticle = { open(Dest.Article(it)) },
                            onOpenResource = { open(Dest.Resource(it)) },
                            onOpenAnnouncement = { open(Dest.Announcement(it)) },
                        )
                        // The link callback's (path, title) pair goes straight into
                        // Dest.InternalApp, which renders with a native top bar.
                        Tab.Apps -> AppsScreen(
                            homeVm,
                            onOpenLink = { path, title -> open(Dest.InternalApp(path, title)) },
                            onForms = { open(Dest.FormCollector) },
                            onFinancial = { open(Dest.Expense) },
                        )
                        // Same view model as Dest.Calendar, so both show the same selection and
                        // data.
                        Tab.Calendar -> CalendarScreen(calendarVm)
                        // The trailing lambda opens an announcement by id, the same Dest the
                        // Content tab uses.
                        Tab.Notify -> NotifyScreen(notifyVm, homeVm) { open(Dest.Announcement(it)) }
                        // Receives the current session snapshot; logout is handed up to the caller
                        // and not handled here.
                        Tab.Profile -> ProfileScreen(
                            session,
                            onOpenChat = { open(Dest.Chat) },
                            onOpenSubmit = { open(Dest.Submit) },
                            onLogout = onLogout,
                        )
                    }
                }
            }
        }
    }
}

/**
 * An exhaustive when over Tab, so adding a tab fails to compile until it gets an icon here.
 */
private fun tabIcon(tab: Tab) = when (tab) {
    Tab.Content -> Icons.AutoMirrored.Outlined.Article
    Tab.Apps -> Icons.Outlined.Apps
    Tab.Calendar -> Icons.Outlined.CalendarMonth
    Tab.Notify -> Icons.Outlined.Notifications
    Tab.Profile -> Icons.Outlined.Person
}

/** 应用页里以 "/" 开头的门户链接：原生顶栏（应用名）+ 网页内容。 */
@Composable
private fun InternalAppScreen(title: String, path: String, onBack: () -> Unit) {
    // Back from the top bar calls onBack, which is close in MainScaffold, so the user returns to
    // the Apps tab.
    Scaffold(
        containerColor = canvas,
        topBar = {
            TopAppBar(
                title = { Text(title, color = ink, style = MaterialTheme.typography.titleMedium) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Tinted coral to match the selected tab color of the bottom bar.
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回", tint = coral)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = canvas),
            )
        },
    ) { padding ->
        WebViewScreen(path = path, embedded = true, modifier = Modifier.fillMaxSize().padding(padding))
    }
}
