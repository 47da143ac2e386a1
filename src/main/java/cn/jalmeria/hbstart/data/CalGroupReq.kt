/*
 * Serializable group payload; name is required, while color and members default to empty.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class CalGroupReq(
    val name: String,
    val color: String = "",
    val members: List<Long> = emptyList(),
)
