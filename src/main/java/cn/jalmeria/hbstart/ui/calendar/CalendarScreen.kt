/*
 * Draws the calendar screen from the view model's state flows: a month header with navigation, a
 * Monday-first grid of the shown month, the selected day's event list, and two overlays. Taps on
 * cells, arrows and sheet rows go back to the view model. The edit dialog, create flag and bottom
 * sheet are controlled by local remembered state. The lazy list gets its rows, keys and content
 * types from small helper classes that index into the same day list. A toast message from the view
 * model is shown once and then consumed.
 */
package cn.jalmeria.hbstart.ui.calendar

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import cn.jalmeria.hbstart.data.CalEventReq
import cn.jalmeria.hbstart.ui.motion.motionClickable
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.mutedSoft
import cn.jalmeria.hbstart.ui.theme.surfaceCard
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import java.time.YearMonth
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.jalmeria.hbstart.data.CalEvent
import java.time.LocalDate

/**
 * Top-level composable lambdas supply fixed icon and label content; as top-level vals each is
 * created once, so the same instance is passed on every recomposition.
 */
val previousMonthIcon: @Composable () -> Unit = {
                        Icon(Icons.Outlined.ChevronLeft, "上月", tint = coral)
                    }
/**
 * monthValue has no leading zero, so March shows as 3 rather than 03.
 */
val monthTitle: @Composable (YearMonth) -> Unit = { shownMonth ->
                    Text("${shownMonth.year}年${shownMonth.monthValue}月", Modifier.fillMaxWidth(), color = ink, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
                }
val nextMonthIcon: @Composable () -> Unit = {
                        Icon(Icons.Outlined.ChevronRight, "下月", tint = coral)
                    }
val addIcon: @Composable () -> Unit = {
                        Icon(Icons.Outlined.Add, "新建", tint = coral)
                    }
/**
 * The LazyItemScope receiver lets this lambda be passed directly as the content of a LazyColumn
 * item.
 */
val emptyDayText: @Composable LazyItemScope.() -> Unit = {
                            Text("当天暂无日程", Modifier.padding(horizontal = 4.dp), color = muted, style = MaterialTheme.typography.bodyMedium)
                        }
val titleFieldLabel: @Composable () -> Unit = {
                        Text("标题")
                    }
val descriptionFieldLabel: @Composable () -> Unit = {
                    Text("描述(可选)")
                }
val startTimeLabel: @Composable () -> Unit = {
                        Text("开始 HH:MM")
                    }
val endTimeLabel: @Composable () -> Unit = {
                        Text("结束 HH:MM")
                    }
/**
 * The RowScope receiver matches the content slot of Button and TextButton.
 */
val saveButtonText: @Composable RowScope.() -> Unit = {
                    Text("保存")
                }
val deleteButtonText: @Composable RowScope.() -> Unit = {
                            Text("删除", color = MaterialTheme.colorScheme.error)
                        }
val cancelButtonText: @Composable RowScope.() -> Unit = {
                            Text("取消")
                        }
val groupViewLabel: @Composable () -> Unit = {
                        Text("小组与查看他人")
                    }
val doneButtonText: @Composable RowScope.() -> Unit = {
                    Text("完成")
                }

/**
 * Renders one row of the day's list by position; every entry in items must be a CalEvent, since
 * the cast fails for anything else.
 */
private class CalendarEventItem(
    private val items: List<Any?>,
    private val day: LocalDate,
    private val editing: MutableState<Pair<LocalDate, CalEvent>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the count given to LazyColumn, which is the size of this same list, so
        // it stays in range.
        val event = items[index] as CalEvent
        // Rebuilt only when day or event changes, so each card keeps one callback.
        val onEdit = remember(day, event) {
            EditEventCallback(day, event, editing)
        }
        EventCard(event, onEdit)
    }
}

/**
 * Turns a list position into a key by applying key to the item there; keys must be unique within
 * the list, because LazyColumn throws on duplicate keys.
 */
private class CalendarItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(position: Int) = key(items[position])
}

/**
 * Works the same way as the key mapper; with the default below, all rows share one content type,
 * so their compositions can be reused for each other.
 */
private class CalendarItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? {
        return contentType(items[position])
    }
}

// Default content type: every item reports a null type.
private val CalendarItemDefaultContentType: (Any?) -> Any? = { null }

/**
 * 日程：月历（节假日、有日程的日子带圆点），所选日期的日程列表，新建/编辑对话框，
 * 以及「小组与查看他人」面板（勾选后一并显示他人的日程）。
 */
@Composable
fun CalendarScreen(vm: CalendarViewModel) {
    // Each collected value triggers a recomposition of this screen when its flow emits.
    val month by vm.month.collectAsState()
    val selected by vm.selectedDate.collectAsState()
    val events by vm.events.collectAsState()
    val holidays by vm.holidays.collectAsState()
    val toast by vm.toast.collectAsState()
    val users by vm.users.collectAsState()
    val groups by vm.groups.collectAsState()
    val watching by vm.watchingOthers.collectAsState()
    val context = LocalContext.current
    // editing is held as a MutableState object, not a delegate, so it can be handed to
    // CalendarEventItem; null means no event is being edited.
    val editing = remember { mutableStateOf<Pair<LocalDate, CalEvent>?>(null) }
    var creating by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }
    // Falls back to today when nothing is selected; this day drives the highlight, the header, the
    // event list and the date given to new events.
    val day = selected ?: LocalDate.now()

    // Keyed on the message, so the effect runs again for each new toast value; after showing it,
    // the view model is told it was consumed.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            vm.consumeToast()
        }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Steps the shown month back or forward by one.
            IconButton(onClick = { vm.changeMonth(-1) }, content = previousMonthIcon)
            Box(Modifier.weight(1f)) { monthTitle(month) }
            IconButton(onClick = { vm.changeMonth(1) }, content = nextMonthIcon)
            // Opens the dialog with no event, i.e. in create mode.
            IconButton(onClick = { creating = true }, content = addIcon)
        }
        Row(Modifier.fillMaxWidth()) {
            listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                Text(it, Modifier.weight(1f), color = muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Weeks start on Monday; the leading cells belong to the previous month and stay empty.
        val lead = month.atDay(1).dayOfWeek.value - 1
        // Leading nulls followed by every date of the month; for lead 6 and a 31-day month this is
        // 37 cells, which chunk into six weeks, the last holding one date.
        val cells = (0 until lead).map { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                // Always draws seven boxes; getOrNull leaves the short last week's missing slots
                // empty, so the columns stay aligned.
                for (i in 0 until 7) {
                    val d = week.getOrNull(i)
                    Box(Modifier.weight(1f).aspectRatio(1.1f), contentAlignment = Alignment.Center) {
                        if (d != null) {
                            val isSelected = d == day
                            // Compares stored date strings with LocalDate.toString(), which is
                            // yyyy-MM-dd, so events must store dates in that form; the scan
                            // repeats for every cell.
                            val hasEvents = events.any { it.occDate == d.toString() || it.startDate == d.toString() }
                            // If several holidays share a date, the first one in the list is
                            // shown.
                            val holiday = holidays.firstOrNull { it.date == d.toString() }
                            Column(
                                Modifier.size(40.dp)
                                    .background(if (isSelected) coral else Color.Transparent, CircleShape)
                                    .clickable { vm.selectDate(d) },
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                // Colour priority: white on the selected circle, then coral for a
                                // holiday, otherwise ink.
                                Text("${d.dayOfMonth}", color = if (isSelected) Color.White else if (holiday != null) coral else ink,
                                    style = MaterialTheme.typography.bodyMedium)
                                // Shows only the first two characters of the holiday name; the
                                // label takes the place of the event dot, so a holiday that has
                                // events shows no dot.
                                if (holiday != null) Text(holiday.name.take(2), color = if (isSelected) Color.White else coral,
                                    style = MaterialTheme.typography.labelSmall)
                                else if (hasEvents) Box(Modifier.size(4.dp).background(if (isSelected) Color.White else coral, CircleShape))
                            }
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Appends " · " and the holiday name only when holidayOn returns one for the day.
            Text(day.format(DateTimeFormatter.ofPattern("M月d日")) + (vm.holidayOn(day)?.let { " · ${it.name}" } ?: ""),
                Modifier.weight(1f), color = ink, fontWeight = FontWeight.SemiBold)
            // loadMeta is requested every time before the sheet opens.
            TextButton(onClick = { vm.loadMeta(); showSheet = true }, content = { groupViewLabel() })
        }
        // The day's events are recomputed whenever the loaded events change.
        val dayEvents: List<Any?> = remember(events, day) { vm.eventsOn(day) }
        // Rebuilt whenever the list or the day changes, so it always indexes the same list that
        // the count and keys come from.
        val eventItem = remember(dayEvents, day) { CalendarEventItem(dayEvents, day, editing) }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The placeholder is added only for an empty day; items with count 0 then adds
            // nothing.
            if (dayEvents.isEmpty()) item(content = emptyDayText)
            // The event id is the row key, so ids must not repeat within one day.
            items(
                count = dayEvents.size,
                key = CalendarItemKey({ (it as CalEvent).id }, dayEvents),
                contentType = CalendarItemContentType(CalendarItemDefaultContentType, dayEvents),
            ) { index -> eventItem(this, index) }
        }
    }

    // Read once, so the dialog callbacks below use the value from this composition.
    val current = editing.value
    // Create and edit share one dialog; if both flags are set, the dialog shows the edited event
    // because current.second is passed.
    if (creating || current != null) {
        EventEditDialog(
            event = current?.second,
            onDismiss = { creating = false; editing.value = null },
            onSave = { title, desc, start, end ->
                val req = CalEventReq(title, desc, (current?.second?.startDate?.takeIf { it.isNotEmpty() } ?: day.toString()), start, end)
                vm.saveEvent(req, current?.second?.id) { creating = false; editing.value = null }
            },
            onDelete = current?.let { { vm.deleteEvent(it.second.id) { editing.value = null } } },
        )
    }

    if (showSheet) {
        ModalBottomSheet(onDismissRequest = { showSheet = false }, containerColor = canvas) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The group heading and list appear only when there is at least one group.
                if (groups.isNotEmpty()) {
                    Text("小组", color = muted, style = MaterialTheme.typography.labelLarge)
                    groups.forEach { g -> Text("${g.name} · ${g.memberCount} 人", color = body, style = MaterialTheme.typography.bodyMedium) }
                    Spacer(Modifier.height(8.dp))
                }
                Text("查看他人日程", color = muted, style = MaterialTheme.typography.labelLarge)
                // Tapping the row and tapping the checkbox both toggle the same user; the tick
                // comes from membership in the watched set.
                users.forEach { u ->
                    Row(Modifier.fillMaxWidth().clickable { vm.toggleWatch(u.id) }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = u.id in watching, onCheckedChange = { vm.toggleWatch(u.id) })
                        Text(u.name, color = ink)
                    }
                }
                // Done only hides the sheet; each toggle has already been sent to the view model.
                Button(
                    onClick = { showSheet = false },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = coral),
                    content = doneButtonText,
                )
            }
        }
    }
}

/** 新建或编辑一条日程；编辑时另有删除按钮。 */
@Composable
private fun EventEditDialog(
    event: CalEvent?,
    onDismiss: () -> Unit,
    onSave: (title: String, description: String, start: String, end: String) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // Keyed on event, so opening a different event resets the fields; in create mode they all
    // start empty.
    var title by remember(event) { mutableStateOf(event?.title.orEmpty()) }
    var description by remember(event) { mutableStateOf(event?.description.orEmpty()) }
    var start by remember(event) { mutableStateOf(event?.startTime.orEmpty()) }
    var end by remember(event) { mutableStateOf(event?.endTime.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = canvas,
        title = { Text(if (event == null) "新建日程" else "编辑日程", color = ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = titleFieldLabel, singleLine = true)
                OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = descriptionFieldLabel)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(start, { start = it }, Modifier.weight(1f), label = startTimeLabel, singleLine = true)
                    OutlinedTextField(end, { end = it }, Modifier.weight(1f), label = endTimeLabel, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(title.trim(), description.trim(), start.trim(), end.trim()) }, enabled = title.isNotBlank(), content = saveButtonText)
        },
        dismissButton = {
            Row {
                // The delete button is shown only in edit mode.
                if (onDelete != null) TextButton(onClick = onDelete, content = deleteButtonText)
                TextButton(onClick = onDismiss, content = cancelButtonText)
            }
        },
    )
}

/** 一条日程：时间段、标题、描述；他人的日程带上其名字。点按编辑。 */
@Composable
fun EventCard(event: CalEvent, onEdit: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().motionClickable(onClick = onEdit),
        shape = RoundedCornerShape(12.dp),
        color = surfaceCard,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // A thin coral bar at the left edge of the card.
            Box(Modifier.padding(top = 4.dp).size(width = 3.dp, height = 32.dp).background(coral, RoundedCornerShape(2.dp)))
            Spacer(Modifier.size(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Joins the non-empty times with an en dash: "09:00" and "10:00" give
                // "09:00–10:00", a start of "09:00" alone gives "09:00", and two empty times give
                // "", which is shown as "全天".
                val time = listOf(event.startTime, event.endTime).filter { it.isNotEmpty() }.joinToString("–")
                Text(if (time.isEmpty()) "全天" else time, color = coral, style = MaterialTheme.typography.labelSmall)
                Text(event.title, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                if (event.description.isNotEmpty()) Text(event.description, color = body, style = MaterialTheme.typography.bodySmall)
                // The owner's name appears only when userName is non-empty.
                if (event.userName.isNotEmpty()) Text(event.userName, color = mutedSoft, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
