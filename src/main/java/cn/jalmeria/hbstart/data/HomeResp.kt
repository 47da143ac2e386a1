/*
 * Decodes a response holding a success flag and five item lists.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults make absent keys decode as false or an empty list.
 */
@Serializable
data class HomeResp(
    val ok: Boolean = false,
    @SerialName("short_notices") val shortNotices: List<ShortNotice> = emptyList(),
    val announcements: List<Announcement> = emptyList(),
    val applications: List<Application> = emptyList(),
    val resources: List<Resource> = emptyList(),
    val articles: List<Article> = emptyList(),
)
