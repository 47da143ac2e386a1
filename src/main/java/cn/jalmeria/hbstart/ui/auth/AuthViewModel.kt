/*
 * Drives a two-step verification-code sign-in. sendCode asks the repository to send a code by SMS
 * or email, and verify submits that code with the phone or email remembered from the successful
 * send. The UI observes flows for step, loading, messages, channel and cooldown, plus the session
 * taken from the store. Both actions clear stale messages before their call and reset loading in
 * finally. verify only reports failures, so a successful login shows up through session, not
 * through this class.
 */
package cn.jalmeria.hbstart.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.AuthRepository
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.data.SessionStore

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AuthViewModel(
    private val repo: AuthRepository,
    private val store: SessionStore
) : ViewModel() {

    /** 会话状态,变化自动通知 UI。 */
    val session: StateFlow<Session> = store.session
        .stateIn(viewModelScope, SharingStarted.Eagerly, Session("", 0, "", "", ""))

    enum class Step { SendCode, Verify }

    private val _step = MutableStateFlow(Step.SendCode)
    val step: StateFlow<Step> = _step.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _errorMsg = MutableStateFlow<String?>(null)
    val errorMsg: StateFlow<String?> = _errorMsg.asStateFlow()

    private val _infoMsg = MutableStateFlow<String?>(null)
    val infoMsg: StateFlow<String?> = _infoMsg.asStateFlow()

    private val _channel = MutableStateFlow("sms")
    val channel: StateFlow<String> = _channel.asStateFlow()

    private val _cooldown = MutableStateFlow(0)
    val cooldown: StateFlow<Int> = _cooldown.asStateFlow()

    /**
     * Set only after a successful send, and only for the channel used; the other one is nulled, so
     * verify sends a single identifier.
     */
    var pendingPhone: String? = null
        private set
    var pendingEmail: String? = null
        private set

    /**
     * Re-selecting the current channel is a no-op; switching clears both messages.
     */
    fun setChannel(c: String) {
        if (_channel.value != c) {
            _channel.value = c
            _errorMsg.value = null
            _infoMsg.value = null
        }
    }

    fun sendCode(phone: String, email: String) {
        // Read before launching, so a channel change during the request cannot alter what is sent
        // or stored.
        val ch = _channel.value
        viewModelScope.launch {
            _loading.value = true
            _errorMsg.value = null
            _infoMsg.value = null
            try {
                // Only the field matching the channel is passed, and blank input becomes null;
                // with channel "email" and both fields filled, only the email goes out.
                val phoneArg = phone.takeIf { it.isNotBlank() && ch == "sms" }
                val emailArg = email.takeIf { it.isNotBlank() && ch == "email" }
                val resp = repo.sendCode(phone = phoneArg, email = emailArg)
                if (resp.ok) {
                    pendingPhone = if (ch == "sms") phone else null
                    pendingEmail = if (ch == "email") email else null
                    _step.value = Step.Verify
                    _infoMsg.value = resp.message ?: "验证码已发送"
                    startCooldown()
                } else {
                    _errorMsg.value = resp.message ?: "发送失败"
                }
            } catch (e: ApiClient.ApiException) {
                // The server's error message is preferred, with the exception's own message as
                // fallback.
                _errorMsg.value = e.error.message ?: e.message
            } catch (e: Exception) {
                _errorMsg.value = "网络错误,请检查网络后重试"
            } finally {
                _loading.value = false
            }
        }
    }

    fun verify(code: String) {
        viewModelScope.launch {
            _loading.value = true
            _errorMsg.value = null
            try {
                val resp = repo.login(
                    phone = pendingPhone,
                    email = pendingEmail,
                    code = code.trim()
                )
                // Success requires both ok and a non-empty token; anything else gets one generic
                // message.
                if (!resp.ok || resp.token.isNullOrEmpty()) {
                    _errorMsg.value = "验证码不正确或已失效"
                }
            } catch (e: ApiClient.ApiException) {
                _errorMsg.value = e.error.message ?: e.message
            } catch (e: Exception) {
                _errorMsg.value = "网络错误,请检查网络后重试"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Publishes 60, 59, … 1 at one-second steps, then settles at 0.
     */
    private fun startCooldown() {
        viewModelScope.launch {
            for (i in 60 downTo 1) {
                _cooldown.value = i
                delay(1000)
            }
            _cooldown.value = 0
        }
    }

    /**
     * Keeps pendingPhone, pendingEmail and any running cooldown.
     */
    fun backToSendCode() {
        _step.value = Step.SendCode
        _errorMsg.value = null
    }
}
