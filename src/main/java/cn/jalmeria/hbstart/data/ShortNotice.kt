/*
 * A serializable notice whose link defaults to null when absent from decoded input.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class ShortNotice(
    val id: Long,
    val content: String,
    val link: String? = null,
)
