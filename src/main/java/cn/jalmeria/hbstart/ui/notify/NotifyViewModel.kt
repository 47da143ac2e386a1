/*
 * Connects the notification page to NotificationCenter. The list, unread count and loading flag
 * come straight from the center, and this ViewModel keeps only the refresh-in-progress flag and a
 * one-shot toast message. Each user action starts a coroutine in viewModelScope, reads the current
 * session token and calls the matching center method. Failures become toast text, except in
 * markRead and checkFromForeground, which ignore them.
 */
package cn.jalmeria.hbstart.ui.notify

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.jalmeria.hbstart.data.AppNotification
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.data.SessionStore
import cn.jalmeria.hbstart.data.notify.NotificationCenter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 消息中心页 ViewModel。
 *
 * 数据来自 [NotificationCenter];本 ViewModel 只负责:
 *  - 把用户操作(刷新/已读/删除/清空)转换成对 [NotificationCenter] 的调用
 *  - 管理"正在刷新"和"短提示"等页面级瞬态 UI 状态
 */
class NotifyViewModel(
    private val store: SessionStore,
    val center: NotificationCenter,
) : ViewModel() {

    // 会话立即开始收集,初始值为空会话。
    val session: StateFlow<Session> =
        store.session.stateIn(viewModelScope, SharingStarted.Eagerly, Session("", 0, "", "", ""))

    /**
     * These are the center's own flow objects, so any screen sharing this center sees the same
     * list and counts.
     */
    val unread: StateFlow<Int> = center.unread
    val items: StateFlow<List<AppNotification>> = center.items
    val loading: StateFlow<Boolean> = center.loading

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    /**
     * StateFlow skips a value equal to the current one, so a repeated identical message is only
     * seen again after consumeToast resets it to null.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /** 刷新通知列表,期间 [refreshing] 为 true,失败时给出短提示。 */
    fun refresh() {
        viewModelScope.launch {
            // The flag is set before the call and cleared in finally, so it goes back to false
            // whether the refresh succeeds or throws.
            _refreshing.value = true
            try {
                center.refresh(session.value.token)
            } catch (e: Exception) {
                _toast.value = "刷新失败,请检查网络"
            } finally {
                _refreshing.value = false
            }
        }
    }

    /**
     * 回到前台时调用。
     * 与 [refresh] 的区别:刷新成功后还会调用 [NotificationCenter.checkAndNotify];
     * 任何失败都静默忽略。
     */
    fun checkFromForeground() {
        viewModelScope.launch {
            try {
                center.refresh(session.value.token)
                // This runs only if refresh returned without throwing, because a failed refresh
                // jumps straight to the catch.
                center.checkAndNotify()
            } catch (_: Exception) {
                /* 忽略 */
            }
        }
    }

    fun markRead(id: Long) {
        viewModelScope.launch {
            // runCatching drops any failure, so a failed mark-read produces no toast.
            runCatching {
                center.markRead(session.value.token, id)
            }
        }
    }

    fun markAllRead() {
        viewModelScope.launch {
            try {
                center.markAllRead(session.value.token)
                // The success message is set only after the call returns, so if the call throws,
                // the failure text is shown instead.
                _toast.value = "已全部标记为已读"
            } catch (e: Exception) {
                _toast.value = "操作失败"
            }
        }
    }

    fun delete(id: Long) {
        viewModelScope.launch {
            try {
                // Delete sets a toast only on failure and has no success message.
                center.delete(session.value.token, id)
            } catch (e: Exception) {
                _toast.value = "删除失败"
            }
        }
    }

    fun clearAll() {
        viewModelScope.launch {
            try {
                center.clear(session.value.token)
                _toast.value = "已清空全部通知"
            } catch (e: Exception) {
                _toast.value = "操作失败"
            }
        }
    }

    /** 消费短提示后由页面调用,置空避免 Toast 重复显示。 */
    fun consumeToast() { _toast.value = null }
}
