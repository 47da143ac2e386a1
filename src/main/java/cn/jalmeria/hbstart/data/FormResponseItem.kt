/*
 * Holds one form submission decoded from JSON, with defaults so that absent keys decode to empty
 * values.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Answers stay as undecoded JsonElement values, so reading each answer's type is left to the code
 * that uses them.
 */
@Serializable
data class FormResponseItem(
    val id: Long = 0,
    @SerialName("user_name") val userName: String = "",
    val answers: Map<String, JsonElement> = emptyMap(),
    @SerialName("submitted_at") val submittedAt: String = "",
    val attachments: List<FormAttachment> = emptyList()
)
