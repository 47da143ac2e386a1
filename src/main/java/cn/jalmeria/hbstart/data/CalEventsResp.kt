/*
 * Serializable batch of calendar events and holidays; either list decodes as empty when absent.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.Serializable

@Serializable
data class CalEventsResp(
    val events: List<CalEvent> = emptyList(),
    val holidays: List<Holiday> = emptyList(),
)
