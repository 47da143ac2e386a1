/*
 * A background service feeds the notification center from two sources at once: an SSE client tied
 * to the current session token, and a loop that polls about every 15 seconds. onCreate wires the
 * center's push callback and a persisted baseline before it starts both coroutines on one IO
 * scope. The baseline is the highest notification id already shown, kept in a preferences
 * DataStore. A token change rebuilds the SSE client, and logout tears it down, clears the baseline
 * and resets the center. onDestroy destroys the client and cancels the scope, which stops every
 * loop.
 */
package cn.jalmeria.hbstart.data.notify

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.datastore.preferences.core.edit
import cn.jalmeria.hbstart.HBApp
import cn.jalmeria.hbstart.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * 服务：管理 SSE 长连接推送 + 定时拉取通知。
 *
 * - 定时拉取与 SSE 推送并行运行
 * - START_STICKY 让系统在服务被杀后自动重启服务
 */
class NotificationService : Service() {

    /**
     * SupervisorJob keeps a failing child, such as the poll loop or an SSE collector, from
     * cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var sse: SseClient? = null
    // Collects the current client's messages; cancelled when the client is replaced.
    private var sseJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val app = application as HBApp
        val center = app.container.notifyCenter
        // 推送时弹系统通知
        center.onPush = { title, body ->
            postPushNotification(title, body)
        }
        // 告诉 NotificationCenter 如何读写基线
        center.baselineProvider = { notifiedMaxId() }
        // markNotified only ever raises the stored id, so an update that arrives late cannot lower
        // the baseline.
        center.baselineUpdater = { markNotified(it) }

        observeTokenAndConnect()
        startPollLoop()
    }

    /** 监听 token 变化 → 连接 / 断开 SSE */
    private fun observeTokenAndConnect() {
        val app = application as HBApp
        val sessionStore = app.container.sessionStore
        val center = app.container.notifyCenter

        scope.launch {
            // Because this starts empty, the first non-empty token always connects, and an empty
            // token seen before any login does nothing.
            var lastToken = ""
            sessionStore.session.collectLatest { session ->
                if (session.token.isNotEmpty() && session.token != lastToken) {
                    lastToken = session.token
                    reconnectSse(session.token, center)
                } else if (session.token.isEmpty() && lastToken.isNotEmpty()) {
                    lastToken = ""
                    sse?.destroy()
                    sse = null
                    // With the baseline cleared, notifiedMaxId returns 0 again, so every
                    // notification for the next session can be shown.
                    resetNotifiedBaseline()
                    center.reset()
                }
            }
        }
    }

    private suspend fun reconnectSse(token: String, center: NotificationCenter) {
        sse?.destroy()
        // The old client is destroyed and its collector cancelled before the replacement is
        // stored, so only the new client's messages reach the center.
        sseJob?.cancel()
        val client = SseClient { token }
        sse = client
        sseJob = scope.launch {
            client.messages.collect { msg ->
                val shouldPush = center.onWsMessage(msg)
                // A message without an id is never shown, because the baseline could not be
                // advanced past it.
                if (shouldPush && msg.id != null) {
                    center.onPush?.invoke(msg.title ?: "通知", msg.body ?: "")
                    markNotified(msg.id)
                }
            }
        }
        client.start()
    }

    // ==================== 定时拉取 ====================

    private fun startPollLoop() {
        val app = application as HBApp
        val sessionStore = app.container.sessionStore
        val center = app.container.notifyCenter
        scope.launch {
            while (true) {
                val token = try {
                    sessionStore.session.first().token
                } catch (e: Throwable) { null }
                // A failed or empty session read retries after 5 s instead of waiting the full 15
                // s interval.
                if (token.isNullOrEmpty()) {
                    delay(5000); continue
                }
                try {
                    center.refresh(token)
                    center.checkAndNotify()
                } catch (_: Exception) {
                }
                // An error in refresh or checkAndNotify only skips that round, and the next
                // attempt comes after this delay.
                delay(15_000)
            }
        }
    }

    // ==================== 推送通知 ====================

    private fun postPushNotification(title: String, body: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // These flags bring an existing MainActivity forward instead of stacking a new one,
            // and EXTRA_TAB asks it to open the notify tab.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_TAB, "notify")
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every post share one PendingIntent, and
        // its extras are overwritten by the latest post.
        val pending = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, HBApp.CHANNEL_PUSH)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The truncated timestamp gives each post its own id, so earlier notifications stay
        // visible. Two posts in the same millisecond would replace one another.
        nm.notify(System.currentTimeMillis().toInt(), notification)
    }

    // ==================== 基线管理 ====================

    private suspend fun notifiedMaxId(): Long {
        val prefs = application.notifyDataStore.data.first()
        return prefs[LAST_NOTIFIED_ID] ?: 0L
    }

    private suspend fun markNotified(id: Long) {
        // Non-positive ids are ignored. With 40 stored, an id of 35 leaves it at 40, while an id
        // of 52 stores 52.
        if (id <= 0L) return
        application.notifyDataStore.edit { prefs ->
            val current = prefs[LAST_NOTIFIED_ID] ?: 0L
            if (id > current) prefs[LAST_NOTIFIED_ID] = id
        }
    }

    private suspend fun resetNotifiedBaseline() {
        application.notifyDataStore.edit { it.clear() }
    }

    // ==================== 生命周期 ====================

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The incoming intent is ignored, because all work was started in onCreate.
        return START_STICKY
    }

    override fun onDestroy() {
        sse?.destroy()
        scope.cancel()
        super.onDestroy()
    }
}

/**
 * The delegate sits at top level so that every service instance shares one DataStore for the
 * hb_notify file.
 */
private val Context.notifyDataStore: DataStore<Preferences> by preferencesDataStore(name = "hb_notify")
private val LAST_NOTIFIED_ID = longPreferencesKey("last_notified_id")
