package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Like AuthSendCodeReq, plus the code the user typed.
 */
@Serializable
data class AuthVerifyReq(
    val phone: String? = null,
    val email: String? = null,
    val code: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("device_name") val deviceName: String? = null,
)
