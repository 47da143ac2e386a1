/*
 * Holds one expense claim decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties through @SerialName. Every property has a default, so a key missing from
 * the JSON decodes to an empty string, zero, false, null or an empty list. The payload and
 * supplementSchema fields stay as untyped JsonElement trees.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Absence reads differently by type: a missing amountClaimed stays null, which callers can tell
 * apart from a real 0.0. A missing id or claimNo instead becomes 0 or "", which can look like a
 * real value.
 */
@Serializable
data class ExpenseClaim(
    val id: Long = 0,

    @SerialName("claim_no")
    val claimNo: String = "",

    val category: String = "",

    val status: String = "",

    @SerialName("applicant_id")
    val applicantId: Long = 0,

    @SerialName("applicant_name")
    val applicantName: String = "",

    @SerialName("applicant_phone")
    val applicantPhone: String = "",

    @SerialName("student_id")
    val studentId: String? = null,

    @SerialName("assignee_id")
    val assigneeId: Long? = null,

    @SerialName("amount_claimed")
    val amountClaimed: Double? = null,

    @SerialName("created_at")
    val createdAt: String = "",

    @SerialName("updated_at")
    val updatedAt: String = "",

    @SerialName("processed_at")
    val processedAt: String? = null,

    @SerialName("category_label")
    val categoryLabel: String = "",

    @SerialName("status_label")
    val statusLabel: String = "",

    val brief: String = "",

    val title: String = "",

    // JSON thô, giữ nguyên không decode
    val payload: JsonElement? = null,

    val attachments: List<ExpenseAttachment> = emptyList(),
    val audit: List<ExpenseAudit> = emptyList(),

    @SerialName("can_process")
    val canProcess: Boolean = false,

    @SerialName("is_applicant")
    val isApplicant: Boolean = false,

    @SerialName("supplement_schema")
    val supplementSchema: JsonElement? = null,

    @SerialName("assignee_name")
    val assigneeName: String? = null,

    @SerialName("available_actions")
    val availableActions: List<ExpenseAction> = emptyList(),
)
