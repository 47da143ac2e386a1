/*
 * Holds the home screen state: it mirrors the stored session, fetches the home payload with the
 * session token, and exposes loading, error and data as state flows. On creation it waits for a
 * session with a non-empty token and loads once. The list getters read the latest payload as a
 * snapshot, so callers must read them again after data changes.
 */
package cn.jalmeria.hbstart.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.jalmeria.hbstart.data.Announcement
import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.Application
import cn.jalmeria.hbstart.data.Article
import cn.jalmeria.hbstart.data.HomeResp
import cn.jalmeria.hbstart.data.Resource
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.data.SessionStore
import cn.jalmeria.hbstart.data.ShortNotice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(private val store: SessionStore) : ViewModel() {
    /**
     * Started eagerly so session.value is current for refresh's default argument; until the store
     * emits, the token is empty and refresh does nothing.
     */
    val session: StateFlow<Session> = store.session.stateIn(
        viewModelScope, SharingStarted.Eagerly,
        Session("", 0L, "", "", ""),
    )

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _data = MutableStateFlow<HomeResp?>(null)
    val data: StateFlow<HomeResp?> = _data.asStateFlow()

    init {
        viewModelScope.launch {
            // first suspends until a token appears and then loads once; later token changes do not
            // reload.
            refresh(store.session.first { it.token.isNotEmpty() }.token)
        }
    }

    /** 首页公告列表,未加载时为空 */
    val announcementsFlow: StateFlow<List<Announcement>> = _data
        .map { it?.announcements ?: emptyList() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun refresh(token: String = session.value.token) {
        if (token.isEmpty()) return
        viewModelScope.launch {
            // The old error is cleared at the start, while the old data stays until a new call
            // succeeds.
            _loading.value = true; _error.value = null
            try {
                _data.value = Api.home(token)
            } catch (e: ApiClient.ApiException) {
                // Prefers the server's message and falls back to the exception's own.
                _error.value = e.error.message ?: e.message
            } catch (e: Exception) {
                _error.value = "加载失败,请检查网络"
            } finally {
                _loading.value = false
            }
        }
    }

    val applications get(): List<Application> = _data.value?.applications ?: emptyList()
    val announcements get(): List<Announcement> = _data.value?.announcements ?: emptyList()
    val shortNotices get(): List<ShortNotice> = _data.value?.shortNotices ?: emptyList()

    /** 内容信息流(文章+资源合并,按更新时间降序) */
    sealed class FeedItem {
        abstract val updatedAt: String
        data class ArticleItem(val article: Article) : FeedItem() {
            override val updatedAt get() = article.updatedAt
        }
        data class ResourceItem(val resource: Resource) : FeedItem() {
            override val updatedAt get() = resource.updatedAt
        }
    }

    /**
     * updatedAt is compared as plain text, and the sort is stable, so on equal timestamps articles
     * stay ahead of resources.
     */
    val contentFeed get(): List<FeedItem> {
        val arts = (_data.value?.articles ?: emptyList()).map { FeedItem.ArticleItem(it) }
        val ress = (_data.value?.resources ?: emptyList()).map { FeedItem.ResourceItem(it) }
        return (arts + ress).sortedByDescending { it.updatedAt }
    }
}
