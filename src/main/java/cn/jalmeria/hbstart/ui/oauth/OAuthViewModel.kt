/*
 * Runs one authorization approval at a time and exposes its progress as a StateFlow for the
 * screen. complete reads the stored token, builds the request from the incoming parameters, posts
 * it on the IO dispatcher and maps the reply or a thrown exception to Done or Failed. While a
 * request is Working, further complete calls are ignored; reset returns to Idle.
 */
package cn.jalmeria.hbstart.ui.oauth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.data.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the OAuth confirmation screen. The signed-in session's token is
 * used to call {@code POST /oauth/complete}.
 *
 * State machine:
 *  Idle -> Working -> Done(callback) | Failed(error)
 */
class OAuthViewModel(
    private val store: SessionStore,
) : ViewModel() {

    /**
     * Starts with an empty-token placeholder until the store emits; complete reads the store
     * itself.
     */
    val session: StateFlow<Session> = store.session.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        Session("", 0L, "", "", ""),
    )

    /**
     * Done only ever holds a non-empty callback; Failed's message comes from the server, the
     * exception or a built-in fallback.
     */
    sealed class State {
        object Idle : State()
        data class Working(val clientName: String?) : State()
        data class Done(val callback: String, val clientName: String?) : State()
        data class Failed(val message: String) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Approve / authorize the OAuth request. {@code params} carries the
     * fields of the incoming authorization request.
     */
    fun complete(params: Map<String, String>) {
        // Drops a second tap while a request is in flight instead of queuing it.
        if (_state.value is State.Working) return

        // Set before launching so the guard above sees Working at once; Working is never given a
        // client name here.
        _state.value = State.Working(null)

        viewModelScope.launch {
            // The stored session, not the placeholder that session holds until the store emits.
            val bearer = store.session.first().token
            // With no token nothing is sent, and Failed (not Working) lets the user try again.
            if (bearer.isEmpty()) {
                _state.value = State.Failed("请先在 APP 内登录")
                return@launch
            }
            try {
                // Missing parameters become empty strings, except scope, which falls back to
                // "openid profile".
                val req = OAuthCompleteReq(
                    client_id = params["client_id"] ?: "",
                    redirect_uri = params["redirect_uri"] ?: "",
                    state = params["state"] ?: "",
                    scope = params["scope"] ?: "openid profile",
                    code_challenge = params["code_challenge"] ?: "",
                    code_challenge_method = params["code_challenge_method"] ?: "",
                )
                val body = ApiClient.json.encodeToString(OAuthCompleteReq.serializer(), req)
                // Only the network call runs on IO; the state writes stay on viewModelScope's
                // dispatcher.
                val resp = withContext(Dispatchers.IO) {
                    ApiClient.requestWith(
                        OAuthCompleteResp.serializer(), "/oauth/complete", "POST", body, bearer, emptyMap(),
                    )
                }
                val cb = resp.callback
                // A reply like {"ok":true} with no callback still ends in Failed, with the
                // server's error or the fallback.
                if (resp.ok && !cb.isNullOrEmpty()) {
                    _state.value = State.Done(cb, resp.client_name)
                } else {
                    _state.value = State.Failed(resp.error ?: "授权失败")
                }
            } catch (err: ApiClient.ApiException) {
                // Prefers the structured error's message, then the exception's own message.
                val msg = err.error.message ?: err.message ?: "授权失败"
                _state.value = State.Failed(msg)
            } catch (err: Exception) {
                // Any other exception, such as an I/O or decoding failure, gets a generic retry
                // message and its cause is dropped.
                _state.value = State.Failed("网络错误,请重试")
            }
        }
    }

    /**
     * Called while Working, the running request still finishes and overwrites Idle with its
     * result.
     */
    fun reset() { _state.value = State.Idle }
}
