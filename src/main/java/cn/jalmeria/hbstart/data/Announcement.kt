/*
 * Models one announcement for kotlinx.serialization; absent content or updated_at decode as empty
 * strings.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id and title lack defaults, so input without them fails to decode.
 */
@Serializable
data class Announcement(
    val id: Long,
    val title: String,
    val content: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
