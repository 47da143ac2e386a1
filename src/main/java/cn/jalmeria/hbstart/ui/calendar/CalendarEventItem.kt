package cn.jalmeria.hbstart.ui.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.jalmeria.hbstart.data.CalEvent
import java.time.LocalDate

private class CalendarEventItem(
    private val items: List<Any?>,
    private val today: LocalDate,
    private val editing: MutableState<Pair<LocalDate, CalEvent>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException unless the item at index is a CalEvent.
        val event = items[index] as CalEvent
        // Rebuilt only when today or event changes, so each card keeps one callback.
        val onEdit = remember(today, event) {
            EditEventCallback(today, event, editing)
        }
        EventCard(event, onEdit)
    }
}
