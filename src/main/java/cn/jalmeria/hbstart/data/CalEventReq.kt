package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body of an event create or update.
 */
@Serializable
data class CalEventReq(
    val title: String,
    val description: String = "",
    @SerialName("start_date") val startDate: String,
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
)
