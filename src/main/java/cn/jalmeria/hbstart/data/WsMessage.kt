package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only type is required; every other field defaults to null, so decoding tolerates absent keys.
 * Snake_case keys map through SerialName.
 */
@Serializable
data class WsMessage(
    val type: String,
    val id: Long? = null,
    val title: String? = null,
    val body: String? = null,
    val url: String? = null,
    val category: String? = null,
    @SerialName("job_id") val jobId: Long? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val unread: Int? = null,
    val name: String? = null,
    @SerialName("user_id") val userId: Long? = null,
    val message: String? = null
)
