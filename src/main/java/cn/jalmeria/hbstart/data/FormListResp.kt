/*
 * Holds a decoded form list: forms to fill, forms created, and a super-admin flag.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input decode to empty lists or false.
 */
@Serializable
data class FormListResp(
    @SerialName("to_fill") val toFill: List<HbForm> = emptyList(),
    val created: List<HbForm> = emptyList(),
    @SerialName("is_super_admin") val isSuperAdmin: Boolean = false,
)
