package cn.jalmeria.hbstart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One calendar event. Dates are yyyy-MM-dd, times HH:MM; occDate is the day this occurrence falls
 * on.
 */
@Serializable
data class CalEvent(
    val id: Long,
    val title: String = "",
    val description: String = "",
    @SerialName("start_date") val startDate: String = "",
    @SerialName("occ_date") val occDate: String = "",
    @SerialName("start_time") val startTime: String = "",
    @SerialName("end_time") val endTime: String = "",
    @SerialName("user_id") val userId: Long = 0,
    @SerialName("user_name") val userName: String = "",
)
