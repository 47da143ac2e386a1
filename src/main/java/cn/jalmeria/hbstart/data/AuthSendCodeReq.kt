/*
 * Request body for asking the server to send a code; every field defaults to null, and the device
 * fields use snake_case names.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthSendCodeReq(
    val phone: String? = null,
    val email: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("device_name") val deviceName: String? = null,
)
