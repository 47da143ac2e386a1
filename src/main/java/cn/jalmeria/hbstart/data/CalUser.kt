/*
 * Serializable record pairing a user's numeric id with a name.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class CalUser(
    val id: Long,
    val name: String,
)
