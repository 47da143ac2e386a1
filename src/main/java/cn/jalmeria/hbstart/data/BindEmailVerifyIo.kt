/*
 * Second step of binding an email: posts the address together with the received code and decodes
 * the reply as MeResp.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** POST /auth/verify-email —— 绑定邮箱时的验证码校验 */
internal suspend fun bindEmailVerifyIo(email: String, code: String?, token: String?): MeResp =
    withContext(Dispatchers.IO) {
        // Reuses the BindEmailReq body shape from the send step, now carrying the code as well.
        val body = ApiClient.json.encodeToString(BindEmailReq.serializer(), BindEmailReq(email, code))
        ApiClient.requestWith(MeResp.serializer(), "/auth/verify-email", "POST", body, token, emptyMap())
    }
