/*
 * Serializable group record; snake_case keys map through SerialName, and absent optional fields
 * take their defaults.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * memberCount is stored separately, not computed from the member lists.
 */
@Serializable
data class CalGroup(
    val id: Long,
    val name: String,
    val color: String = "",
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("member_ids") val memberIds: List<Long> = emptyList(),
    @SerialName("member_names") val memberNames: List<String> = emptyList(),
    @SerialName("member_count") val memberCount: Int = 0,
)
