package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One notification of the list; only id is required.
 */
@Serializable
data class AppNotification(
    val id: Long,
    val title: String = "",
    val body: String = "",
    val url: String? = null,
    val category: String? = null,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
