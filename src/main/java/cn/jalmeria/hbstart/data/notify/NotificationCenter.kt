/*
 * Keeps notification state in StateFlows that observers read: the unread count, the loaded list
 * and a loading flag. The server list is replaced by refresh, extended with older pages by
 * loadMore and prepended with live items by onWsMessage. The mark, delete and clear methods call
 * the API first and change local state only if that call returns. checkAndNotify pushes items
 * above a stored high-water id, through injected callbacks that must be set before it does
 * anything.
 */
package cn.jalmeria.hbstart.data.notify

import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.AppNotification
import cn.jalmeria.hbstart.data.WsMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class NotificationCenter {
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()
    private val _items = MutableStateFlow<List<AppNotification>>(emptyList())
    val items: StateFlow<List<AppNotification>> = _items.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** 初始/下拉刷新：从头重拉最新一页，替换当前列表 */
    suspend fun refresh(token: String) {
        _loading.value = true
        try {
            val resp = Api.notifyList(token, limit = 30)
            _items.value = resp.items
            _unread.value = resp.unread
        } finally {
            // The flag is cleared even when the API call throws, and the exception still reaches
            // the caller.
            _loading.value = false
        }
    }

    /** 加载更早一页（before=当前已加载 id 最小值），接续在尾部去重追加 */
    suspend fun loadMore(token: String) {
        val current = _items.value
        if (current.isEmpty()) return
        // The smallest loaded id is passed as before: with ids [50, 42, 31] the request uses 31.
        val before = current.minOf { it.id }
        val resp = Api.notifyList(token, before, 30)
        if (resp.items.isEmpty()) return
        // distinctBy keeps the first occurrence, so an id already loaded keeps its existing entry
        // over the fetched copy.
        _items.update { list -> (list + resp.items).distinctBy { it.id } }
    }

    fun onWsMessage(msg: WsMessage): Boolean {
        when (msg.type) {
            "hello" -> msg.unread?.let { _unread.value = it }
            "notification" -> {
                val n = AppNotification(
                    id = msg.id ?: return false,
                    title = msg.title ?: "",
                    body = msg.body ?: "",
                    url = msg.url,
                    category = msg.category,
                    isRead = false,
                    createdAt = msg.createdAt ?: "",
                )
                // The new item goes first and wins over an older copy with the same id, and the
                // list is capped at 100. The unread count rises even when that id was already
                // present.
                _items.update { list -> (listOf(n) + list).distinctBy { it.id }.take(100) }
                _unread.update { it + 1 }
                return true
            }
        }
        // True is returned only when a notification was added. Other types, including hello,
        // return false.
        return false
    }

    // baseline id 高水位的读取与持久化由外部注入，避免本类依赖 Context
    @Volatile var baselineProvider: (suspend () -> Long)? = null
    @Volatile var baselineUpdater: (suspend (Long) -> Unit)? = null
    @Volatile var onPush: ((title: String, body: String) -> Unit)? = null

    /** 纯逻辑：弹出所有 id > baseline 的消息，返回用于推进水位的 max id */
    fun checkNewAndNotify(baseline: Long): Long {
        val current = _items.value
        if (current.isEmpty()) return baseline  // 空列表不推进
        // With baseline 40 and ids [45, 42, 38], pushes go out for 42 and then 45, and 45 is
        // returned. With onPush null the max is still returned, so the mark moves on with no
        // pushes.
        val newOnes = current.filter { it.id > baseline }.sortedBy { it.id }
        if (newOnes.isEmpty()) return baseline
        val push = onPush
        newOnes.forEach { push?.invoke(it.title, it.body) }
        return newOnes.maxOf { it.id }
    }

    /** 对外入口：补发 id 高于已存水位的消息并推进水位 */
    suspend fun checkAndNotify() {
        val provider = baselineProvider ?: return
        val updater = baselineUpdater ?: return  // updater 是必要条件，无则直接退出不抛
        val current = _items.value
        if (current.isEmpty()) return       // 列表未就绪：不推进水位，等列表就绪后下次再扫
        val currentMax = current.maxOf { it.id }
        val baseline = provider()
        // A zero baseline counts as unset: the current max is stored with no pushes, so items
        // already listed are never pushed.
        if (baseline == 0L) {
            // 首次运行：列表已就绪，仅初始化水位
            updater(currentMax)
            return
        }
        val newMax = checkNewAndNotify(baseline)
        if (newMax <= baseline) return
        updater(newMax)
    }

    suspend fun markRead(token: String, id: Long) {
        // If the API call throws, local state is left unchanged. Only an unread item lowers the count.
        val wasUnread = _items.value.any { it.id == id && !it.isRead }
        Api.markRead(token, id)
        _items.update { list -> list.map { if (it.id == id) it.copy(isRead = true) else it } }
        if (wasUnread) _unread.update { (it - 1).coerceAtLeast(0) }
    }
    suspend fun markAllRead(token: String) {
        Api.markAllRead(token)
        _items.update { list -> list.map { it.copy(isRead = true) } }
        // Unread is set to zero whatever the local items said.
        _unread.value = 0
    }

    /** 删除单条：删除的是未读项则 unread-1；已读项删除不动 */
    suspend fun delete(token: String, id: Long) {
        val wasUnread = _items.value.any { it.id == id && !it.isRead }
        Api.deleteNotify(token, id)
        _items.update { list -> list.filterNot { it.id == id } }
        if (wasUnread) _unread.update { (it - 1).coerceAtLeast(0) }
    }

    /** 一键清空 */
    suspend fun clear(token: String) {
        Api.clearNotify(token)
        _items.value = emptyList()
        _unread.value = 0
    }

    /**
     * Clears local state only, with no API call, and leaves the injected callbacks in place.
     */
    fun reset() { _items.value = emptyList(); _unread.value = 0; _loading.value = false }
}
