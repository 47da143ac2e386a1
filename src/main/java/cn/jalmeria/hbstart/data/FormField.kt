/*
 * Holds one form field's settings as serializable data, and children nests further fields so that
 * a form decodes as a tree.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input may omit any key, and three properties map snake_case
 * names.
 */
@Serializable
data class FormField(
    var key: String = "",
    var label: String = "",
    var type: String = "",
    var required: Boolean = false,
    var placeholder: String? = null,
    var max: String? = null,
    var min: String? = null,
    var options: List<String> = emptyList(),
    @SerialName("max_size") var maxSize: String? = null,
    @SerialName("trigger_field") var triggerField: String? = null,
    @SerialName("trigger_value") var triggerValue: String? = null,
    var children: List<FormField> = emptyList()
)
