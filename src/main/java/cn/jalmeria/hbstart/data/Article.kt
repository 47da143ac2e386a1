/*
 * Holds one article decoded from JSON, mapping snake_case keys to properties via SerialName; only
 * id and title are required, and missing keys take the defaults.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * requireLogin and published are Int values defaulting to 1, while groupRestricted is a Boolean.
 */
@Serializable
data class Article(
    val id: Long,
    val title: String,
    @SerialName("cover_url") val coverUrl: String? = null,
    val summary: String? = null,
    val category: String? = null,
    @SerialName("require_login") val requireLogin: Int = 1,
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("visible_groups") val visibleGroups: String? = null,
    @SerialName("group_restricted") val groupRestricted: Boolean = false,
    val content: String? = null,
    @SerialName("ai_digest") val aiDigest: String? = null,
    val published: Int = 1,
)
