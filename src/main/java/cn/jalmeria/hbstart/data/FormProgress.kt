package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 提交进度 — 已填人数、目标总数、已填名单 + 缺的名单 */
@Serializable
data class FormProgress(
    @SerialName("resp_count") val respCount: Int = 0,
    @SerialName("target_total") val targetTotal: Int? = null,
    @SerialName("filled_names") val filledNames: List<String> = emptyList(),
    @SerialName("missing_names") val missingNames: List<String> = emptyList(),
)
