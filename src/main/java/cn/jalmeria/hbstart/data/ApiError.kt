package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

/**
 * The server's error body; every field has a default, so a body that is not JSON becomes ApiError().
 */
@Serializable
data class ApiError(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
