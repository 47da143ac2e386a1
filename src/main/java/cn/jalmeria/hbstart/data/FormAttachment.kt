package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Form attachment info */
@Serializable
data class FormAttachment(
    val id: Long = 0,
    @SerialName("field_key") val fieldKey: String = "",
    @SerialName("original_name") val originalName: String = "",
    @SerialName("file_size") val fileSize: Long = 0
)
