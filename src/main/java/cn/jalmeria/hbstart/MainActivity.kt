/*
 * Decides which screen the app shows, in this order: a timed splash, a blocking force-update
 * screen, the intro, an OAuth callback screen, the login screen, or the main scaffold. onCreate
 * and onNewIntent parse the launching intent into Compose state fields (the starting tab and the
 * OAuth query parameters). Two coroutines fill further state fields, one with the intro-seen flag
 * and one with the server version check. setContent reads all these fields and recomposes when
 * they change. Suggested updates and a dev-mode notice appear as dialogs over whichever screen is
 * chosen, and both update composables open the server-given download link.
 */
package cn.jalmeria.hbstart

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.ui.MainScaffold
import cn.jalmeria.hbstart.ui.Tab
import cn.jalmeria.hbstart.ui.auth.AuthScreen
import cn.jalmeria.hbstart.ui.auth.AuthViewModel
import cn.jalmeria.hbstart.ui.intro.IntroScreen
import cn.jalmeria.hbstart.ui.notify.NotifyViewModel
import cn.jalmeria.hbstart.ui.oauth.OAuthScreen
import cn.jalmeria.hbstart.ui.oauth.OAuthViewModel
import cn.jalmeria.hbstart.ui.startup.StartupSplashScreen
import cn.jalmeria.hbstart.ui.theme.HBStartTheme
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.VersionResp
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Intent extra key read by parseIntentTab; only the value "notify" changes the starting
         * tab.
         */
        const val EXTRA_TAB = "extra_tab"
        /**
         * Passed to StartupSplashScreen as durationMillis.
         */
        private const val SPLASH_DURATION_MS = 1500L
    }

    /**
     * A plain field, not Compose state, so setting it causes no recomposition; it limits the
     * permission prompt to one attempt per activity instance even when the LaunchedEffect
     * restarts.
     */
    private var notificationPermissionRequested = false
    private val initialTab = mutableStateOf<Tab>(Tab.Content)
    private val oauthIntent = mutableStateOf<Map<String, String>?>(null)
    /**
     * Starts as Pending and is set once by the version check; ForceUpdate blocks every screen
     * after the splash.
     */
    private val versionState = mutableStateOf<VersionState>(VersionState.Pending)
    private val devNotice = mutableStateOf(false)
    private val startupSplashVisible = mutableStateOf(true)
    /**
     * Null until the intro store yields its first value; the splash is held while it is null, so
     * the intro is neither shown nor skipped before the stored flag is known.
     */
    private val introSeen = mutableStateOf<Boolean?>(null)

    /**
     * The result callback ignores the outcome; it is registered as a field initializer because
     * activity result launchers must be registered before the activity is started.
     */
    private val notifPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Both intents are parsed before setContent, so the first composition already sees the tab
        // and the OAuth parameters.
        parseIntentTab(intent)
        parseOAuthIntent(intent)
        val app = HBApp.get()
        lifecycleScope.launch {
            // first() reads a single value, so later changes to the stored flag are not seen here;
            // the intro callback updates introSeen directly.
            introSeen.value = app.container.introStore.seen.first()
        }

        // 检查更新
        lifecycleScope.launch {
            try {
                // Sends the running VERSION_NAME; mustUpdate is tested before needUpdate, so a
                // reply with both set gives ForceUpdate.
                val resp = Api.appVersion(BuildConfig.VERSION_NAME)
                versionState.value = when {
                    resp.mustUpdate -> VersionState.ForceUpdate(resp)
                    resp.needUpdate -> VersionState.SuggestUpdate(resp)
                    else -> VersionState.Ok
                }
                // devMode can only switch the notice on here; the dialog's buttons switch it off.
                if (resp.devMode) devNotice.value = true
            } catch (_: Exception) {
                // 版本检查失败不阻塞
                versionState.value = VersionState.Ok
            }
        }

        setContent {
            val splashVisible by startupSplashVisible
            val hasSeenIntro by introSeen
            // Both conditions must clear. If the timer ends at 1.5 s and the store answers at 2 s,
            // the splash stays until 2 s. If the store answers first, the splash still runs the
            // full 1500 ms.
            if (splashVisible || hasSeenIntro == null) {
                StartupSplashScreen(durationMillis = SPLASH_DURATION_MS) {
                    startupSplashVisible.value = false
                }
                // Returning ends this pass; because splashVisible and hasSeenIntro were read
                // above, a change in either one recomposes this lambda.
                return@setContent
            }

            val seenIntro = hasSeenIntro == true
            HBStartTheme {
                // Until the session store emits, the empty Session given as the initial value
                // decides the first frame's login branch.
                val sessionState = app.container.sessionStore.session
                    .collectAsState(initial = Session("", 0L, "", "", ""))

                val vState = versionState.value
                // Checked before the intro and the login check, so a force update covers
                // everything; Pending and Ok fall through.
                if (vState is VersionState.ForceUpdate) {
                    ForceUpdateScreen(resp = vState.resp)
                    return@HBStartTheme
                }

                if (!seenIntro) {
                    // The in-memory flag is set at once so the UI moves on, and the flag is then
                    // persisted in a coroutine.
                    IntroScreen {
                        introSeen.value = true
                        lifecycleScope.launch { app.container.introStore.markSeen() }
                    }
                    return@HBStartTheme
                }

                // 请求通知权限
                LaunchedEffect(seenIntro, vState) {
                    if (vState !is VersionState.ForceUpdate && !notificationPermissionRequested) {
                        notificationPermissionRequested = true
                        maybeRequestNotificationPermission()
                    }
                }

                // The dismissal lives only as long as this composition; it is not stored, so a new
                // activity instance shows the suggested update again.
                val updateDismissed = remember { mutableStateOf(false) }
                val showUpdateDialog = vState is VersionState.SuggestUpdate && !updateDismissed.value
                val currentOAuthIntent = oauthIntent.value

                // OAuth callback 优先于普通登录页
                if (currentOAuthIntent != null) {
                    // View models in these branches are created with remember rather than a
                    // ViewModelProvider, so each one lives only while its branch stays in
                    // composition.
                    val oauthViewModel = remember { OAuthViewModel(app.container.sessionStore) }
                    OAuthScreen(oauthViewModel, currentOAuthIntent) { oauthIntent.value = null }
                } else if (!sessionState.value.isLoggedIn) {
                    val authViewModel = remember {
                        AuthViewModel(app.container.authRepo, app.container.sessionStore)
                    }
                    AuthScreen(authViewModel)
                } else {
                    val notifyViewModel = remember {
                        NotifyViewModel(app.container.sessionStore, app.container.notifyCenter)
                    }
                    MainScaffold(notifyViewModel, initialTab.value) {
                        // The token is read at tap time, before the coroutine starts, so logout
                        // uses the session that was current when the user tapped.
                        val token = sessionState.value.token
                        MainScope().launch {
                            app.container.authRepo.logout(token)
                            app.container.notifyCenter.reset()
                        }
                    }
                }

                // 建议更新弹窗
                if (showUpdateDialog) {
                    // Drawn after the screen branch, so the dialog sits over the OAuth, login or
                    // main content alike.
                    UpdateDialog(
                        resp = vState.resp,
                        onDismiss = { updateDismissed.value = true }
                    )
                }

                // 开发模式提示
                if (devNotice.value) {
                    AlertDialog(
                        onDismissRequest = { devNotice.value = false },
                        confirmButton = {
                            TextButton(onClick = { devNotice.value = false }) { Text("知道了") }
                        },
                        title = { Text("开发模式") },
                        text = { Text("当前服务处于开发模式") }
                    )
                }
            }
        }
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older systems return
        // without asking.
        if (Build.VERSION.SDK_INT < 33) return
        val perm = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, perm) ==
            PackageManager.PERMISSION_GRANTED) return
        // The system dialog is launched only when the permission is not already granted.
        notifPermissionLauncher.launch(perm)
    }

    private fun parseIntentTab(intent: Intent?) {
        val tab = intent?.getStringExtra(EXTRA_TAB) ?: return
        // Other values and a missing extra leave initialTab as it was, so on onNewIntent a Notify
        // set by an earlier intent is kept.
        if (tab == "notify") initialTab.value = Tab.Notify
    }

    private fun parseOAuthIntent(intent: Intent?) {
        val data: Uri = intent?.data ?: return
        if (data.scheme != "hbstart" || data.host != "oauth") return
        val params = mutableMapOf<String, String>()
        for (name in data.queryParameterNames) {
            // queryParameterNames has no duplicates, so a repeated name is visited once and keeps
            // the value getQueryParameter returns, which is the first one.
            data.getQueryParameter(name)?.let { params[name] = it }
        }
        // An empty map is still non-null, so a link with no query still opens OAuthScreen.
        oauthIntent.value = params
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one; both parsers run again, so a link
        // arriving while the activity is running is acted on.
        setIntent(intent)
        parseIntentTab(intent)
        parseOAuthIntent(intent)
    }
}

/** 可选更新:弹一个提示框。 */
@Composable
fun UpdateDialog(resp: VersionResp, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Tapping outside or "later" calls onDismiss; the update button leaves the dialog open and
    // does nothing when downloadUrl is empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (resp.downloadUrl.isNotEmpty()) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resp.downloadUrl)))
                }
            }) { Text("立即更新") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("稍后再说") } },
        title = { Text("发现新版本") },
        text = {
            Column {
                Text("最新版本:${resp.latestVersion}", style = MaterialTheme.typography.bodyMedium)
                // The notice is shown only when it has non-whitespace text.
                if (resp.notice.isNotBlank()) {
                    Spacer(Modifier.size(8.dp))
                    Text(resp.notice, color = muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/** 强制更新:不可关闭,只能去下载更新。 */
@Composable
fun ForceUpdateScreen(resp: VersionResp) {
    val context = LocalContext.current
    // The screen offers no way to dismiss it; its only action is opening the download URL.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("⬆", style = MaterialTheme.typography.displayLarge, color = coral)
            Text(
                "需要更新到新版本",
                style = MaterialTheme.typography.titleLarge,
                color = ink,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "当前版本已不可用,请下载最新版本 ${resp.latestVersion} 后继续使用。",
                style = MaterialTheme.typography.bodyMedium,
                color = muted,
            )
            if (resp.notice.isNotBlank())
                Text(resp.notice, style = MaterialTheme.typography.bodySmall, color = muted)
            Spacer(Modifier.size(8.dp))
            Button(
                onClick = {
                    if (resp.downloadUrl.isNotEmpty()) {
                        // ACTION_VIEW hands the URL to whichever app handles it, and this screen
                        // stays in place behind it.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(resp.downloadUrl)))
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = coral),
            ) { Text("前往下载更新") }
            Text(
                "更新完成后请重新打开 APP",
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
        }
    }
}
