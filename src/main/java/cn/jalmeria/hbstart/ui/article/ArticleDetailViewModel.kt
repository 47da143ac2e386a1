/*
 * Fetches one article by id and exposes the article, a loading flag and an error message as
 * Compose state. The session is held as an eagerly started StateFlow so its token can be read when
 * a request begins, and each finishing request checks loadedId so only the newest one updates
 * state.
 */
package cn.jalmeria.hbstart.ui.article

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.Article
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.data.SessionStore
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ArticleDetailViewModel(private val store: SessionStore) : ViewModel() {

    val session: StateFlow<Session> = store.session
        .stateIn(viewModelScope, SharingStarted.Eagerly, Session("", 0L, "", "", ""))

    var loading by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)
        private set

    var article by mutableStateOf<Article?>(null)
        private set

    /**
     * Id of the newest load request; -1 before any call.
     */
    private var loadedId: Long = -1L

    fun load(id: Long) {
        // Skip reloading when this article is already shown
        if (id == loadedId && article != null) return
        loadedId = id
        // Cleared before launching so a different article's content is not shown while the new one
        // loads.
        article = null
        error = null
        viewModelScope.launch {
            loading = true
            error = null
            try {
                val result = Api.articleDetail(session.value.token, id)
                // A later load for another id has started, so this result or error is no longer shown.
                if (id == loadedId) article = result
            } catch (e: ApiClient.ApiException) {
                if (id == loadedId) error = e.error.message ?: e.message
            } catch (e: Exception) {
                if (id == loadedId) error = "加载失败"
            } finally {
                // A request that has been replaced leaves loading alone: after load(5) then
                // load(7), loading stays true until the request for 7 ends.
                if (id == loadedId) loading = false
            }
        }
    }
}
