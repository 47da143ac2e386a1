/*
 * Groups FormTarget entries into users and groups; either list decodes as empty when missing.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class FormTargetsResp(
    val users: List<FormTarget> = emptyList(),
    val groups: List<FormTarget> = emptyList(),
)
