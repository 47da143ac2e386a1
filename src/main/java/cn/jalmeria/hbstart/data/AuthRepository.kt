/*
 * Wraps Api calls for phone or email sign-in with a one-time code, and keeps the SessionStore in
 * step with the server's answer.
 */
package cn.jalmeria.hbstart.data

class AuthRepository(private val store: SessionStore) {

    suspend fun sendCode(
        phone: String?,
        email: String?,
        deviceId: String? = null,
        deviceName: String? = null,
    ): AuthSendCodeResp =
        Api.sendCode(AuthSendCodeReq(phone = phone, email = email, deviceId = deviceId, deviceName = deviceName))

    suspend fun login(
        phone: String?,
        email: String?,
        code: String?,
        deviceId: String? = null,
        deviceName: String? = null,
    ): AuthVerifyResp {
        val resp = Api.verify(
            AuthVerifyReq(
                phone = phone,
                email = email,
                code = code,
                deviceId = deviceId,
                deviceName = deviceName,
            )
        )
        // A response counts as a login only when ok is set, the token is non-empty and a user is
        // present; otherwise the store is left unchanged and the caller must read resp.
        if (resp.ok && !resp.token.isNullOrEmpty() && resp.user != null) {
            store.save(resp.token, resp.user)
        }
        return resp
    }

    suspend fun logout(token: String?) {
        // The local session is cleared even if the server call fails.
        runCatching { Api.logout(token) }
        store.clear()
    }
}
