/*
 * Asks for a code to bind an email: the address is JSON-encoded as a BindEmailReq and posted with
 * the caller's token.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /auth/bind-email —— 绑定邮箱 */
internal suspend fun bindEmailSendIo(email: String, token: String?): AuthSendCodeResp = withContext(Dispatchers.IO) {
    // The code argument is omitted here, so it takes its default; the verify call is the one that
    // fills it.
    val body = ApiClient.json.encodeToString(BindEmailReq.serializer(), BindEmailReq(email))
    ApiClient.requestWith(AuthSendCodeResp.serializer(), "/auth/bind-email", "POST", body, token, emptyMap())
}
