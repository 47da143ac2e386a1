/*
 * Holds the state for form screens: a form list, one form's detail, its progress, its responses
 * and the possible targets, plus loading, submitting and one-shot toast values, each exposed
 * read-only as a StateFlow. Each action reads the session token, launches a coroutine in
 * viewModelScope, calls the matching Api function and writes either the result or an error message
 * into these flows. Every action but loadList returns without a request when the token is empty.
 * The UI shows the toast and then calls consumeToast, and write actions report success through an
 * onDone callback.
 */
package cn.jalmeria.hbstart.ui.forms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.FormListResp
import cn.jalmeria.hbstart.data.FormProgress
import cn.jalmeria.hbstart.data.FormResponsesResp
import cn.jalmeria.hbstart.data.FormTargetsResp
import cn.jalmeria.hbstart.data.HbForm
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.data.SessionStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FormViewModel(private val store: SessionStore) : ViewModel() {

    /**
     * Eager sharing starts collecting when the ViewModel is built, so session.value stays current
     * for token(). Until the store emits, the value is this placeholder with an empty token, so
     * the guarded actions return silently.
     */
    val session: StateFlow<Session> = store.session
        .stateIn(viewModelScope, SharingStarted.Eagerly, Session("", 0L, "", "", ""))

    private val _list = MutableStateFlow<FormListResp?>(null)
    val list: StateFlow<FormListResp?> = _list.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _detail = MutableStateFlow<HbForm?>(null)
    val detail: StateFlow<HbForm?> = _detail.asStateFlow()

    private val _progress = MutableStateFlow<FormProgress?>(null)
    val progress: StateFlow<FormProgress?> = _progress.asStateFlow()

    private val _responses = MutableStateFlow<FormResponsesResp?>(null)
    val responses: StateFlow<FormResponsesResp?> = _responses.asStateFlow()

    private val _targets = MutableStateFlow<FormTargetsResp?>(null)
    val targets: StateFlow<FormTargetsResp?> = _targets.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    /**
     * Clearing to null lets the same message be shown again later, because a StateFlow does not
     * re-emit a value equal to its current one.
     */
    fun consumeToast() { _toast.value = null }

    /**
     * Reads the cached value instead of suspending, so before the first session emission it
     * returns an empty string.
     */
    private fun token(): String = session.value.token

    fun loadList() {
        viewModelScope.launch {
            // The list is first asked for as the screen opens, before the store may have
            // delivered the session, so this waits for a token.
            val tk = store.session.first { it.token.isNotEmpty() }.token
            // Loading is set only after a token arrives, so no spinner shows while waiting for the
            // session.
            _loading.value = true
            // For an ApiException the server error's message is used, falling back to the
            // exception's own message. Any other exception gives the fixed fallback text.
            try { _list.value = Api.formList(tk) }
            catch (e: Exception) { _toast.value = if (e is ApiClient.ApiException) e.error.message ?: e.message else "加载失败" }
            finally { _loading.value = false }
        }
    }

    fun loadDetail(id: Long) {
        val tk = token()
        if (tk.isEmpty()) return
        viewModelScope.launch {
            // loadList, loadDetail and loadResponses share one loading flag. If two of them
            // overlap, the first to finish clears it while the other is still running.
            _loading.value = true
            try { _detail.value = Api.formDetail(tk, id) }
            catch (e: Exception) { _toast.value = if (e is ApiClient.ApiException) e.error.message ?: e.message else "加载失败" }
            finally { _loading.value = false }
        }
    }

    fun loadTargets() {
        val tk = token()
        if (tk.isEmpty()) return
        viewModelScope.launch {
            // On failure the target list stays empty and the toast says why.
            try { _targets.value = Api.formTargets(tk) }
            catch (e: Exception) { _toast.value = if (e is ApiClient.ApiException) e.error.message ?: e.message else "加载失败" }
        }
    }

    /**
     * No loading flag is touched here, so progress can refresh during a detail load without
     * changing the spinner.
     */
    fun loadProgress(id: Long) {
        val tk = token()
        if (tk.isEmpty()) return
        viewModelScope.launch {
            try { _progress.value = Api.formProgress(tk, id) }
            catch (e: Exception) { _toast.value = if (e is ApiClient.ApiException) e.error.message ?: e.message else "加载失败" }
        }
    }

    fun loadResponses(id: Long) {
        val tk = token()
        if (tk.isEmpty()) return
        viewModelScope.launch {
            // The responses replace any earlier ones only on success. On failure the previous
            // form's responses stay in the flow.
            _loading.value = true
            try { _responses.value = Api.formResponses(tk, id) }
            catch (e: Exception) { _toast.value = if (e is ApiClient.ApiException) e.error.message ?: e.message else "加载失败" }
            finally { _loading.value = false }
        }
    }

    fun save(
        isNew: Boolean, id: Long, title: String, description: String, fieldsJson: String,
        targetType: String, targetUserIds: String, targetGroupIds: String,
        allowMultiple: Boolean, onDone: () -> Unit,
    ) {
        val tk = token()
        if (tk.isEmpty()) return
        viewModelScope.launch {
            // submitting is cleared in finally, so it drops back after success, a server refusal
            // or an exception alike.
            _submitting.value = true
            try {
                val r = Api.formSave(tk, isNew, id, title, description, fieldsJson,
                    targetType, targetUserIds, targetGroupIds, allowMultiple)
                // onDone runs only when the server reports ok, after the toast is set. The cached
                // detail is dropped then, so the next page loads the saved form afresh.
                if (r.ok) { _detail.value = null; _toast.value = "已保存"; onDone() }
                else _toast.value = r.error ?: "保存失败"
            } catch (e: Exception) { _toast.value = "保存失败: ${e.message}" }
            finally { _submitting.value = false }
        }
    }

    fun publish(id: Long, onDone: () -> Unit) {
        val tk = token(); if (tk.isEmpty()) return
        viewModelScope.launch {
            // A refused request shows r.error when present, or else a fixed message. Unlike save,
            // an exception shows only the fixed text without e.message.
            try { val r = Api.formPublish(tk, id); if (r.ok) { _toast.value = "已发布"; onDone() } else _toast.value = r.error ?: "发布失败" }
            catch (e: Exception) { _toast.value = "发布失败" }
        }
    }

    fun close(id: Long, onDone: () -> Unit) {
        val tk = token(); if (tk.isEmpty()) return
        viewModelScope.launch {
            // Same shape as publish. onDone runs only when r.ok, and the cached detail is left as
            // it is.
            try { val r = Api.formClose(tk, id); if (r.ok) { _toast.value = "已结束"; onDone() } else _toast.value = r.error ?: "操作失败" }
            catch (e: Exception) { _toast.value = "操作失败" }
        }
    }

    fun delete(id: Long, onDone: () -> Unit) {
        val tk = token(); if (tk.isEmpty()) return
        viewModelScope.launch {
            // onDone runs only when r.ok. _detail is not cleared here, so the deleted form's
            // detail stays cached until another load replaces it.
            try { val r = Api.formDelete(tk, id); if (r.ok) { _toast.value = "已删除"; onDone() } else _toast.value = r.error ?: "删除失败" }
            catch (e: Exception) { _toast.value = "删除失败" }
        }
    }
}
