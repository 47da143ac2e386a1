/*
 * Serializable reply holding an ok flag and an optional user, each defaulting when absent.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResp(
    val ok: Boolean = false,
    val user: AppUser? = null,
)
