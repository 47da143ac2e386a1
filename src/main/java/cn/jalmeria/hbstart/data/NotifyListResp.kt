/*
 * Serializable page of notifications with a more-pages flag and an unread count.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotifyListResp(
    val ok: Boolean = false,
    val items: List<AppNotification> = emptyList(),
    @SerialName("has_more")
    val hasMore: Boolean = false,
    val unread: Int = 0,
)
