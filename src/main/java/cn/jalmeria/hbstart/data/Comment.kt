/*
 * Holds one comment decoded by kotlinx.serialization, mapping snake_case JSON keys to properties;
 * only id is required, and a missing status defaults to approved.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Comment(
    val id: Long,
    @SerialName("parent_id") val parentId: Long? = null,
    @SerialName("user_name") val userName: String = "",
    val content: String = "",
    val status: String = "approved",
    @SerialName("created_at") val createdAt: String = ""
)
