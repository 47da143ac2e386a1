/*
 * Fetches one announcement by id for display, exposing it with loading and error flags as Compose
 * state; load reads its token from the eagerly shared session flow.
 */
package cn.jalmeria.hbstart.ui.announce

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.jalmeria.hbstart.data.Announcement
import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.data.SessionStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** 公告详情 ViewModel：按 id 拉取一条公告。 */
class AnnouncementDetailViewModel(private val store: SessionStore) : ViewModel() {
    /**
     * Eagerly collected from construction, so until the store emits, value is the empty-token
     * placeholder.
     */
    val session: StateFlow<Session> = store.session.stateIn(
        viewModelScope, SharingStarted.Eagerly, Session("", 0L, "", "", ""),
    )
    var item by mutableStateOf<Announcement?>(null); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /**
     * Overlapping calls are not cancelled, so whichever finishes last sets item.
     */
    fun load(id: Long): Job = viewModelScope.launch {
        loading = true; error = null
        try {
            item = Api.announcementDetail(session.value.token, id)
        } catch (e: ApiClient.ApiException) {
            // Prefers e.error's message, falling back to the exception's own.
            error = e.error.message ?: e.message
        } catch (e: Exception) {
            error = "加载失败"
        } finally {
            // Runs on success, failure and cancellation alike.
            loading = false
        }
    }
}
