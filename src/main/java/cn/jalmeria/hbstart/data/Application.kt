/*
 * Holds one application record that kotlinx.serialization decodes, with SerialName mapping
 * snake_case keys onto these properties.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title must be present; any missing key takes its default, so absent require_login
 * decodes as 1 while absent is_paused and is_internal decode as 0.
 */
@Serializable
data class Application(
    val id: Long,
    val title: String,
    @SerialName("icon_url") val iconUrl: String? = null,
    val description: String? = null,
    val link: String = "",
    val category: String? = null,
    @SerialName("require_login") val requireLogin: Int = 1,
    @SerialName("is_paused") val isPaused: Int = 0,
    @SerialName("pause_note") val pauseNote: String? = null,
    @SerialName("visible_groups") val visibleGroups: String? = null,
    @SerialName("group_restricted") val groupRestricted: Boolean = false,
    @SerialName("is_internal") val isInternal: Int = 0,
    @SerialName("internal_slug") val internalSlug: String? = null
)
