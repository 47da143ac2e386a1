/*
 * Pairs form fields with submitted responses; missing lists decode as empty.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class FormResponsesResp(
    val fields: List<FormField> = emptyList(),
    val responses: List<FormResponseItem> = emptyList()
)
