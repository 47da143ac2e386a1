package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 支出审计日志记录
 */
@Serializable
data class ExpenseAudit(
    val id: Long = 0,
    @SerialName("claim_id") val claimId: Long = 0,
    @SerialName("actor_id") val actorId: Long? = null,
    @SerialName("actor_name") val actorName: String = "",
    val action: String = "",
    val note: String? = null,
    @SerialName("created_at") val createdAt: String = ""
)
