/*
 * Holds one form record that kotlinx.serialization turns to and from JSON, including its field
 * list, target settings and per-user flags such as the manage and fill permissions.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any key still decodes. Snake_case keys map to
 * properties through SerialName, and nullable properties stay null when their key is absent.
 */
@Serializable
data class HbForm(
    val id: Long = 0,
    val title: String = "",
    val description: String? = null,
    @SerialName("target_type") val targetType: String = "users",
    @SerialName("target_user_ids") val targetUserIds: String = "",
    @SerialName("target_group_ids") val targetGroupIds: String = "",
    @SerialName("allow_multiple") val allowMultiple: Int = 0,
    val status: String = "draft",
    @SerialName("creator_id") val creatorId: Long = 0,
    @SerialName("creator_name") val creatorName: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    val fields: List<FormField> = emptyList(),
    @SerialName("status_label") val statusLabel: String? = null,
    @SerialName("can_manage") val canManage: Boolean = false,
    @SerialName("can_fill") val canFill: Boolean = false,
    @SerialName("resp_count") val respCount: Int = 0,
    @SerialName("target_total") val targetTotal: Int? = null,
    val filled: Boolean = false
)
