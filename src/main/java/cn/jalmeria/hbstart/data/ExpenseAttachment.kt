/*
 * Maps one claim attachment's snake_case JSON keys to Kotlin properties.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so absent keys decode to zero or an empty string rather than failing.
 */
@Serializable
data class ExpenseAttachment(
    val id: Long = 0,
    @SerialName("claim_id") val claimId: Long = 0,
    @SerialName("field_key") val fieldKey: String = "",
    @SerialName("original_name") val originalName: String = "",
    @SerialName("stored_name") val storedName: String = "",
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    @SerialName("uploaded_at") val uploadedAt: String = "",
)
