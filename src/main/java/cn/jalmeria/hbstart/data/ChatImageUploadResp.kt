/*
 * Serializable record of two URLs; an absent url defaults to an empty string, and an absent
 * absolute_url defaults to null.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatImageUploadResp(
    val url: String = "",
    @SerialName("absolute_url") val absoluteUrl: String? = null,
)
