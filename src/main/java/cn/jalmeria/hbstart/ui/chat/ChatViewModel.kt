/*
 * Holds a chat screen's state as flows: the message list, a loading flag, an error text and the
 * images waiting to be sent. attach adds each chosen image to the pending list at once and uploads
 * it in its own coroutine. When the upload ends, that entry is swapped for a copy holding either a
 * URL or an error. send refuses while any image is still uploading or has failed. Otherwise it
 * appends the user message and an empty assistant message, then streams the reply into that last
 * message. Every change replaces a whole list value rather than changing it in place.
 */
package cn.jalmeria.hbstart.ui.chat

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.data.SessionStore
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject

class ChatViewModel(private val store: SessionStore) : ViewModel() {
    companion object {
        const val MAX_IMAGES = 5
        /**
         * 16 MiB, which is 16 × 1024 × 1024 bytes, checked per image in attach.
         */
        const val MAX_SINGLE_BYTES = 16777216L
        const val MAX_TOTAL_BYTES = 33554432L
    }

    /**
     * Shared eagerly so session.value is current whenever attach or send reads the token.
     */
    val session = store.session.stateIn(viewModelScope, SharingStarted.Eagerly, Session("", 0, "", "", ""))
    private val _msgs = MutableStateFlow<List<ChatMsg>>(emptyList()); val msgs: StateFlow<List<ChatMsg>> = _msgs.asStateFlow()
    private val _loading = MutableStateFlow(false); val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null); val error: StateFlow<String?> = _error.asStateFlow()

    /** 待发送的图片（上传完才有图片URL） */
    private val _pending = MutableStateFlow<List<PendingImage>>(emptyList())
    val pending: StateFlow<List<PendingImage>> = _pending.asStateFlow()

    fun attach(context: Context, uris: List<Uri>) {
        // Failed entries still take up room. For example, with 3 pending and 4 chosen, room is 2,
        // so two URIs are taken and the notice is shown.
        val room = MAX_IMAGES - _pending.value.size
        if (room <= 0) { _error.value = "单条消息最多 5 张图片"; return }
        val accepted = uris.take(room)
        if (uris.size > room) _error.value = "单条消息最多 5 张图片,已忽略超出部分"
        else _error.value = null
        for (uri in accepted) {
            val item = PendingImage(uri)
            // Added before its upload starts so it shows at once. replace later finds this same
            // instance by equality.
            _pending.value = _pending.value + item
            viewModelScope.launch {
                try {
                    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                    if (!mime.startsWith("image/")) throw IllegalArgumentException("不是图片文件")
                    // A missing descriptor gives -1, and a provider may report an unknown length
                    // as -1. Either way the size check below passes, and the read checks the limit.
                    val size = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
                    if (size > MAX_SINGLE_BYTES) throw IllegalArgumentException("单张图片不能超过 16MB")
                    val bytes = context.contentResolver.openInputStream(uri)?.source()?.buffer()?.use {
                        // Buffers at most one byte past the limit before giving up.
                        if (it.request(MAX_SINGLE_BYTES + 1)) throw IllegalArgumentException("单张图片不能超过 16MB")
                        it.readByteArray()
                    } ?: throw IOException("无法读取图片")
                    val filename = uri.lastPathSegment?.substringAfterLast('/') ?: "image"
                    val url = Api.uploadChatImage(session.value.token, bytes, filename, mime).url
                    if (url.isBlank()) throw IOException("上传失败")
                    // If the user removed the entry meanwhile, nothing matches in replace and the
                    // URL is dropped.
                    replace(item) { it.copy(displayUrl = url) }
                } catch (e: Exception) {
                    // For API errors, the message from the error body is preferred, falling back
                    // to the exception text.
                    val msg = when (e) {
                        is ApiClient.ApiException -> e.error.message ?: e.message
                        else -> e.message ?: "上传失败"
                    }
                    replace(item) { it.copy(error = msg) }
                }
            }
        }
    }

    fun removePending(p: PendingImage) { _pending.value = _pending.value.filterNot { it == p } }

    /** 替换一条待发送图片 */
    private fun replace(target: PendingImage, fn: (PendingImage) -> PendingImage) {
        _pending.value = _pending.value.map { if (it == target) fn(it) else it }
    }

    fun send(text: String) {
        // Blocks a second send while a reply is still streaming.
        if (_loading.value) return
        val currentPending = _pending.value
        if (currentPending.any { it.uploading }) { _error.value = "图片上传中,请稍候…"; return }
        if (currentPending.any { it.error != null }) { _error.value = "有图片上传失败,请移除后重试"; return }
        // Only entries that finished uploading add a URL.
        val imageUrls = currentPending.mapNotNull { it.displayUrl }
        val trimmed = text.trim()
        if (trimmed.isEmpty() && imageUrls.isEmpty()) return
        val newMsgs = _msgs.value + ChatMsg("user", trimmed, imageUrls)
        // The empty assistant message is a placeholder. Because newMsgs excludes it, pushCurrent
        // and the final assignment can rebuild the list with the reply as the last entry.
        _msgs.value = newMsgs + ChatMsg("assistant", "")
        _pending.value = emptyList()
        _error.value = null
        viewModelScope.launch {
            _loading.value = true
            val reply = StringBuilder()
            // On failure the catches reset the list to newMsgs. This drops the placeholder and any
            // partial reply but keeps the user message.
            try {
                var lastEmit = 0L
                val arr = JSONArray()
                // Only the last 12 messages go into the request, including the new user message
                // and never the placeholder.
                newMsgs.takeLast(12).forEach { m ->
                    val o = JSONObject().put("role", m.role).put("content", m.content)
                    if (m.images.isNotEmpty()) o.put("images", JSONArray(m.images))
                    arr.put(o)
                }
                Api.chatStreamLines(session.value.token, arr.toString()) { line ->
                    val data = line.removePrefix("data:").trim()
                    if (data.isNotEmpty() && data != "[DONE]") {
                        runCatching {
                            val ev = JSONObject(data)
                            val delta = ev.optString("delta", "")
                            if (delta.isNotEmpty()) {
                                reply.append(delta)
                                // 最多每 150ms 刷新一次界面
                                val now = SystemClock.elapsedRealtime()
                                // lastEmit starts at 0, so the first delta shows at once. Later
                                // deltas arriving within 150 ms only grow the buffer until the
                                // next refresh or the final assignment.
                                if (now - lastEmit >= 150L) { lastEmit = now; pushCurrent(newMsgs, reply) }
                            }
                            val err = ev.optString("error", "")
                            // An error event only sets the error text; the stream keeps being
                            // read.
                            if (err.isNotEmpty()) _error.value = "AI 出错:$err"
                        }
                    }
                }
                // A stream with no deltas still leaves a visible assistant message with a fixed
                // text.
                val finalText = reply.toString().ifEmpty { "（无回复）" }
                _msgs.value = newMsgs + ChatMsg("assistant", finalText)
            } catch (e: ApiClient.ApiException) { _error.value = e.error.message ?: e.message; _msgs.value = newMsgs }
            catch (_: Exception) { _error.value = "网络错误"; _msgs.value = newMsgs }
            finally { _loading.value = false }
        }
    }
    private fun pushCurrent(newMsgs: List<ChatMsg>, reply: StringBuilder) {
        // Shows the partial reply so far in the placeholder's place.
        _msgs.value = newMsgs + ChatMsg("assistant", reply.toString())
    }
    /**
     * Uploads that are still running find no match in replace afterwards, so their results are
     * discarded.
     */
    fun clear() { _msgs.value = emptyList(); _error.value = null; _pending.value = emptyList() }
}
