/*
 * Serializable record pairing a numeric id with a name, encoded through kotlinx.serialization.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class FormTarget(val id: Long, val name: String)
