/*
 * Holds one resource record that kotlinx.serialization decodes from JSON, mapping snake_case keys
 * to these properties and filling missing keys with defaults.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title lack defaults, so a payload missing either fails to decode, while an absent
 * require_login becomes 1 and group_restricted becomes false.
 */
@Serializable
data class Resource(
    val id: Long,
    val title: String,
    @SerialName("cover_url") val coverUrl: String? = null,
    val summary: String? = null,
    val category: String? = null,
    @SerialName("res_type") val resType: String = "link",
    @SerialName("require_login") val requireLogin: Int = 1,
    val author: String? = null,
    @SerialName("file_url") val fileUrl: String = "",
    @SerialName("video_format") val videoFormat: String? = null,
    val link: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("visible_groups") val visibleGroups: String? = null,
    @SerialName("group_restricted") val groupRestricted: Boolean = false
)
