/*
 * Stores a day and an event; calling it marks that pair as the one being edited.
 */
package cn.jalmeria.hbstart.ui.calendar

import androidx.compose.runtime.MutableState
import cn.jalmeria.hbstart.data.CalEvent
import java.time.LocalDate

internal class EditEventCallback(
    private val day: LocalDate,
    private val event: CalEvent,
    private val editing: MutableState<Pair<LocalDate, CalEvent>?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier pair.
        editing.value = day to event
    }
}
