/*
 * Backs the expense-claim screens by turning the user's actions into calls on Api and publishing
 * the results as observable state. Each call takes its token from the shared session, runs in
 * viewModelScope and writes its outcome into one of the StateFlows or into the toast message. The
 * list and profile loaders wait until a non-empty token arrives. The other actions read the
 * current token and do nothing if it is empty. Write actions set submitting for their duration,
 * and attachment downloads are tracked per id in a snapshot map that Compose can observe.
 */
package cn.jalmeria.hbstart.ui.expense

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.ExpenseAssignee
import cn.jalmeria.hbstart.data.ExpenseClaim
import cn.jalmeria.hbstart.data.ExpenseProfile
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.data.SessionStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ExpenseViewModel(private val store: SessionStore) : ViewModel() {
    /**
     * Collected eagerly with an all-empty Session as the starting value, so session.value, and
     * with it token(), is empty until the store emits for the first time.
     */
    val session = store.session.stateIn(viewModelScope, SharingStarted.Eagerly, Session("", 0, "", "", ""))
    private val _profile = MutableStateFlow<ExpenseProfile?>(null)
    val profile: StateFlow<ExpenseProfile?> = _profile.asStateFlow()
    private val _mine = MutableStateFlow<List<ExpenseClaim>>(emptyList())
    val mine: StateFlow<List<ExpenseClaim>> = _mine.asStateFlow()
    private val _all = MutableStateFlow<List<ExpenseClaim>>(emptyList())
    val all: StateFlow<List<ExpenseClaim>> = _all.asStateFlow()
    private val _detail = MutableStateFlow<ExpenseClaim?>(null)
    val detail: StateFlow<ExpenseClaim?> = _detail.asStateFlow()
    private val _assignees = MutableStateFlow<List<ExpenseAssignee>>(emptyList())
    val assignees: StateFlow<List<ExpenseAssignee>> = _assignees.asStateFlow()
    /**
     * loadList and loadDetail share this flag, so whichever of them finishes first clears it.
     */
    private val _loading = MutableStateFlow(false); val loading = _loading.asStateFlow()
    private val _submitting = MutableStateFlow(false); val submitting = _submitting.asStateFlow()
    /**
     * Holds at most one pending message, and a newer one overwrites an unread one; the UI shows it
     * and then calls consumeToast.
     */
    private val _toast = MutableStateFlow<String?>(null); val toast = _toast.asStateFlow()

    /** 正在下载的附件 id 集合 */
    private val _downloadingIds = mutableStateMapOf<Long, Boolean>()
    /**
     * Returns the snapshot map itself, not a copy, so a composable that reads an entry recomposes
     * when the download state of that id changes.
     */
    val downloadingIds: SnapshotStateMap<Long, Boolean> get() = _downloadingIds
    /**
     * Reads the current value without suspending; an empty result means the session has not
     * arrived or the user is logged out.
     */
    private fun token() = session.value.token
    /**
     * The list and profile load as the screen opens, possibly before the store has delivered the
     * session, so they wait for a token.
     */
    private suspend fun awaitToken() = store.session.first { it.token.isNotEmpty() }.token
    /**
     * Resetting to null lets the same text be shown again later, because a StateFlow does not
     * re-emit a value equal to the current one.
     */
    fun consumeToast() { _toast.value = null }

    fun loadProfile() {
        viewModelScope.launch {
            val t = awaitToken()
            // For an ApiException, the message from the server's error body is preferred and the
            // exception's own message is the fallback; any other failure gets a fixed text.
            try { _profile.value = Api.expenseProfile(t) } catch (e: ApiClient.ApiException) { _toast.value = e.error.message ?: e.message } catch (e: Exception) { _toast.value = "加载资料失败" }
        }
    }

    fun setStudentId(sid: String, onDone: () -> Unit) {
        val t = token(); if (t.isEmpty()) return
        viewModelScope.launch {
            _submitting.value = true
            try {
                val r = Api.expenseSetStudentId(t, sid)
                // Patches the cached profile locally instead of reloading it; if no profile has
                // loaded yet, it stays null and only the toast and onDone happen.
                if (r.ok) { _toast.value = "学号已保存"; _profile.value = _profile.value?.copy(studentId = sid); onDone() }
                else _toast.value = r.error ?: "保存失败"
            } catch (e: Exception) { _toast.value = "保存失败: ${e.message}" }
            finally { _submitting.value = false }
        }
    }

    /**
     * Only the scopes "mine" and "all" are stored: a call with any other scope still requests the
     * list but updates neither flow.
     */
    fun loadList(scope: String = "mine") {
        viewModelScope.launch {
            val t = awaitToken()
            _loading.value = true
            try {
                val r = Api.expenseList(t, scope)
                // Each scope replaces its own list wholesale, so loading "all" never touches mine
                // and vice versa.
                if (scope == "mine") _mine.value = r.items
                if (scope == "all") _all.value = r.items
            } catch (e: ApiClient.ApiException) { _toast.value = e.error.message ?: e.message }
              catch (e: Exception) { _toast.value = "加载失败" }
            finally { _loading.value = false }
        }
    }

    /**
     * Unlike loadList, this does not wait for the session and returns silently when the token is
     * still empty.
     */
    fun loadDetail(id: Long) {
        val t = token(); if (t.isEmpty()) return
        viewModelScope.launch {
            _loading.value = true
            try { _detail.value = Api.expenseDetail(t, id) }
            catch (e: ApiClient.ApiException) { _toast.value = e.error.message ?: e.message }
            catch (e: Exception) { _toast.value = "加载失败" }
            finally { _loading.value = false }
        }
    }

    fun loadAssignees() {
        val t = token(); if (t.isEmpty()) return
        // Any failure is swallowed, leaving the previous list in place with no toast.
        viewModelScope.launch { try { _assignees.value = Api.expenseAssignees(t).items } catch (_: Exception) {} }
    }

    /**
     * The only action that tells the user when there is no token, via a login toast, instead of
     * returning silently.
     */
    fun create(category: String, fields: Map<String, String>, files: Map<String, List<Pair<Uri, String>>>, context: Context, onDone: () -> Unit) {
        val t = token()
        if (t.isEmpty()) {
            Log.e("ExpenseVM", "create: token 为空,无法提交")
            _toast.value = "未登录,请重新登录"
            return
        }
        // Logs only the first eight characters of the token alongside the field and file keys.
        Log.i("ExpenseVM", "create: category=$category fields=${fields.keys} files=${files.keys} token=${t.take(8)}...")
        viewModelScope.launch {
            _submitting.value = true
            try {
                val r = Api.expenseCreate(t, category, fields, files, context)
                Log.i("ExpenseVM", "create 响应: ok=${r.ok} error=${r.error} id=${r.id}")
                if (r.ok) { _toast.value = "提交成功"; onDone() } else _toast.value = r.error ?: "提交失败"
            } catch (e: ApiClient.ApiException) {
                Log.e("ExpenseVM", "create ApiException: ${e.message}", e)
                // Falls through three sources: the error body message, then the exception message,
                // then a fixed text.
                _toast.value = e.error.message ?: e.message ?: "请求失败"
            } catch (e: Exception) {
                Log.e("ExpenseVM", "create 异常: ${e.javaClass.simpleName}: ${e.message}", e)
                _toast.value = "提交失败: ${e.message ?: e.javaClass.simpleName}"
            } finally { _submitting.value = false }
        }
    }

    fun supplement(id: Long, note: String?, files: Map<String, List<Pair<Uri, String>>>, context: Context, onDone: () -> Unit) {
        val t = token(); if (t.isEmpty()) return
        viewModelScope.launch {
            _submitting.value = true
            try {
                val r = Api.expenseSupplement(t, id, note, files, context)
                if (r.ok) { _toast.value = "材料已提交"; onDone() } else _toast.value = r.error ?: "提交失败"
            } catch (e: ApiClient.ApiException) { _toast.value = e.error.message ?: e.message }
              catch (e: Exception) { _toast.value = "提交失败: ${e.message}" }
            finally { _submitting.value = false }
        }
    }

    /**
     * The action string is passed to the server as given; only r.ok and r.error decide the outcome
     * here.
     */
    fun process(id: Long, action: String, note: String?, onDone: () -> Unit) {
        val t = token(); if (t.isEmpty()) return
        viewModelScope.launch {
            _submitting.value = true
            try {
                val r = Api.expenseProcess(t, id, action, note)
                if (r.ok) { _toast.value = "操作成功"; onDone() } else _toast.value = r.error ?: "操作失败"
            } catch (e: ApiClient.ApiException) { _toast.value = e.error.message ?: e.message }
              catch (e: Exception) { _toast.value = "操作失败: ${e.message}" }
            finally { _submitting.value = false }
        }
    }

    /** 下载附件后回调 onDone;同一附件不会重复并发下载。 */
    fun downloadAttachment(attachmentId: Long, originalName: String, context: Context, onDone: (File) -> Unit) {
        val t = token(); if (t.isEmpty()) return
        // 已在下载中则忽略
        if (_downloadingIds[attachmentId] == true) return
        viewModelScope.launch {
            // The entry is set inside the coroutine and reset to false in finally instead of being
            // removed, so the check above treats only true as busy.
            _downloadingIds[attachmentId] = true
            try {
                val file = Api.expenseDownloadAttachment(t, attachmentId, originalName, context)
                // onDone runs inside the try, so an exception thrown by the callback itself also
                // ends up in the download-failed toast.
                onDone(file)
            } catch (e: Exception) {
                _toast.value = "附件下载失败: ${e.message ?: "未知错误"}"
            } finally {
                _downloadingIds[attachmentId] = false
            }
        }
    }
}
