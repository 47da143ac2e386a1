package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

/**
 * A plain success reply; callers learn success from the call not throwing.
 */
@Serializable
data class ApiOk(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
