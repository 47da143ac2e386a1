/*
 * Keeps a server-sent event stream open on a background scope, decoding each "data:" line into a
 * message on a shared flow and reporting connection progress on a state flow. start() sets running
 * and launches the reconnect loop, which reads a fresh token each round, calls connectOnce and
 * waits with doubling backoff between rounds. connectOnce returns a code telling the loop whether
 * to retry or stop. Auth rejections and some error frames set FAILED and clear running so both
 * loops end. stop() clears running and cancels the call and loop, and destroy() also cancels the
 * scope.
 */
package cn.jalmeria.hbstart.data.notify

import android.util.Log
import cn.jalmeria.hbstart.Const
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.WsMessage
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/** SSE 实时通道客户端：长连读事件流 + 指数退避重连。
 *  状态机：CLOSED/CONNECTING/OPEN/FAILED。 */
class SseClient(private val tokenProvider: () -> String) {
    enum class State { CONNECTING, OPEN, CLOSED, FAILED }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopJob: Job? = null
    /**
     * Read on the IO thread and written by stop() and handleText, so it is volatile; clearing it
     * ends both the read loop and the reconnect loop.
     */
    @Volatile private var running = false
    /**
     * Counts tries since the last successful open, and drives the backoff length.
     */
    private var attempt = 0
    // The open stream's call, cancelled by stop() so that a blocked read returns.
    @Volatile private var call: Call? = null
    // 长连：readTimeout=0 表示永不因读超时断流
    private val sseHttp = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The extra buffer lets up to 64 values wait for slow collectors before emit has to suspend.
     */
    private val _messages = MutableSharedFlow<WsMessage>(extraBufferCapacity = 64)
    val messages: SharedFlow<WsMessage> = _messages.asSharedFlow()

    private val _state = MutableStateFlow(State.CLOSED)
    val state: StateFlow<State> = _state.asStateFlow()

    fun start() {
        // Repeated calls while running are ignored, so only one loop is started.
        if (running) return
        running = true
        reconnect()
    }

    fun stop() {
        running = false
        // Cancelling the call makes a readLine blocked on the socket throw, which coroutine
        // cancellation alone does not do for blocking IO.
        call?.cancel()
        loopJob?.cancel()
        loopJob = null
        _state.value = State.CLOSED
    }

    fun destroy() {
        stop()
        scope.cancel()
    }

    /** 重连循环（退避由 attempt 递增驱动；每轮重新读 tokenProvider）。 */
    private fun reconnect() {
        if (!running) return
        loopJob?.cancel()
        loopJob = scope.launch {
            while (running) {
                val token = tokenProvider()
                // With no token the loop stays alive, polling every 2s in CLOSED without counting
                // an attempt.
                if (token.isEmpty()) {
                    _state.value = State.CLOSED
                    delay(2000)
                    continue
                }
                attempt++
                _state.value = State.CONNECTING
                val outcome = connectOnce(token)
                // A stop() during the connection lands here and leaves the state it set untouched.
                if (!running) break
                // Retrying cannot fix an auth rejection, so the loop ends in FAILED until start()
                // is called again.
                if (outcome == -1) {
                    _state.value = State.FAILED
                    running = false
                    break
                }
                // Backoff doubles from 2s: attempt 1→2s, 2→4s, 3→8s, 4→16s, 5 and above→32s, so
                // the 60s cap is never reached. attempt is 0 after a stream that ended, which also
                // waits 2s.
                val delayMs = minOf(
                    2_000L shl (min(attempt, 5) - 1).coerceAtLeast(0), 60_000L
                )
                delay(delayMs)
            }
        }
    }

    /** 单次连接并读事件流：0=流结束，-1=认证失败(401/403)，1=网络/HTTP 错误。 */
    private suspend fun connectOnce(token: String): Int {
        val request = Request.Builder()
            .url(Const.sseUrl(token))
            .build()
        try {
            // The call is stored before execute() so stop() can cancel it even while it is still
            // connecting.
            sseHttp.newCall(request).also { call = it }.execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) {
                    Log.w("HB_SSE", "auth failed ${resp.code}")
                    return -1
                }
                if (!resp.isSuccessful) {
                    Log.w("HB_SSE", "http ${resp.code}")
                    return 1
                }
                // After this stream ends, the next wait is the 2s base rather than the grown
                // backoff.
                attempt = 0
                _state.value = State.OPEN
                val body = resp.body ?: return 0
                BufferedReader(InputStreamReader(body.byteStream())).use { reader ->
                    var line: String?
                    while (running) {
                        // The server closing the stream ends the loop and returns 0.
                        line = reader.readLine() ?: break
                        if (line.isNullOrEmpty()) continue
                        if (line.startsWith(":")) continue // SSE 注释行
                        // Event and id fields are ignored, and each data line is decoded on its
                        // own.
                        if (line.startsWith("data:")) handleText(line.removePrefix("data:").trim())
                    }
                }
                return 0
            }
        } catch (e: Exception) {
            // After stop(), the exception comes from the cancelled call, so it is not logged.
            if (running) Log.w("HB_SSE", "sse error: ${e.message}")
            return 1
        }
    }

    /** 解析一帧 JSON 并下发到消息流；"error" 帧若提示未授权或过期则停机。 */
    private fun handleText(json: String) {
        // Frames that fail to decode are dropped without a log.
        val msg = try {
            ApiClient.json.decodeFromString(WsMessage.serializer(), json)
        } catch (_: Throwable) {
            null
        }
        if (msg == null) return
        // Clearing running ends the read loop after this frame, and the reconnect loop then breaks
        // on its running check, leaving FAILED; the error frame is still emitted below.
        if (msg.type == "error") {
            if (msg.message?.contains("nauthorized") == true) {
                _state.value = State.FAILED
                running = false
            } else if (msg.message?.contains("expired") == true) {
                _state.value = State.FAILED
                running = false
            }
        }
        // handleText does not suspend, so the emit runs in its own coroutine on the scope.
        scope.launch { _messages.emit(msg) }
    }
}
