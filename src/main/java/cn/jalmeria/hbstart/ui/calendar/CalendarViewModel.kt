/*
 * Holds the calendar screen's state for one month and fetches its events and holidays through Api,
 * using the token from the SessionStore session. The init block waits for a non-empty token before
 * the first load. After that, changeMonth, toggleWatch, a successful save and a completed delete
 * each call load again, so the lists follow the month and the watched users. Each load takes a
 * sequence number so that a late, older response cannot overwrite newer results. Errors are
 * written to toast, which the UI clears with consumeToast.
 */
package cn.jalmeria.hbstart.ui.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.CalEvent
import cn.jalmeria.hbstart.data.CalEventReq
import cn.jalmeria.hbstart.data.CalGroup
import cn.jalmeria.hbstart.data.CalUser
import cn.jalmeria.hbstart.data.Holiday
import cn.jalmeria.hbstart.data.Session
import cn.jalmeria.hbstart.data.SessionStore

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CalendarViewModel(private val store: SessionStore) : ViewModel() {
    /**
     * Starts eagerly with a placeholder whose token is empty, so load returns at once until the
     * stored session arrives.
     */
    val session = store.session.stateIn(viewModelScope, SharingStarted.Eagerly, Session("", 0, "", "", ""))

    private val _month = MutableStateFlow(YearMonth.now())
    val month = _month.asStateFlow()
    private val _selectedDate = MutableStateFlow<LocalDate?>(null)
    val selectedDate = _selectedDate.asStateFlow()
    private val _events = MutableStateFlow<List<CalEvent>>(emptyList())
    val events = _events.asStateFlow()
    private val _holidays = MutableStateFlow<List<Holiday>>(emptyList())
    val holidays = _holidays.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()
    private val _groups = MutableStateFlow<List<CalGroup>>(emptyList())
    val groups = _groups.asStateFlow()
    private val _users = MutableStateFlow<List<CalUser>>(emptyList())
    val users = _users.asStateFlow()
    /**
     * Its user ids are joined with commas into calEvents' users argument, and an empty set sends
     * null.
     */
    val watchingOthers = MutableStateFlow<Set<Long>>(emptySet())
    private val _toast = MutableStateFlow<String?>(null)
    val toast = _toast.asStateFlow()
    // Counts load calls; only the latest one may set events, holidays and the loading flag.
    private var loadSeq = 0

    init {
        // Waits until session holds a token, then loads the current month once.
        viewModelScope.launch {
            session.first { it.token.isNotEmpty() }
            load()
        }
    }

    fun changeMonth(delta: Int) {
        _month.value = _month.value.plusMonths(delta.toLong())
        load()
    }

    fun selectDate(d: LocalDate?) { _selectedDate.value = d }

    fun load() {
        if (session.value.token.isEmpty()) return
        // Example: if two loads get seq 1 and seq 2, a late response for seq 1 sees 1 != 2 and is
        // dropped, and its finally leaves loading true for seq 2 to clear.
        val seq = ++loadSeq
        viewModelScope.launch {
            _loading.value = true
            try {
                // The month is read once, so from and to describe the same month even if
                // changeMonth runs during the request.
                val m = _month.value
                // Range reaches six days before and after the month.
                val from = m.atDay(1).minusDays(6).format(DateTimeFormatter.ISO_DATE)
                // For a 31-day month the request covers 6 + 31 + 6 = 43 days.
                val to = m.atEndOfMonth().plusDays(6).format(DateTimeFormatter.ISO_DATE)
                val users = watchingOthers.value.joinToString(",")
                val resp = Api.calEvents(session.value.token, from, to, users.ifEmpty { null })
                if (seq != loadSeq) return@launch
                _events.value = resp.events
                _holidays.value = resp.holidays
            } catch (e: ApiClient.ApiException) {
                // The server's error message is preferred over the exception's own message.
                _toast.value = e.error.message ?: e.message
            } catch (e: Exception) { _toast.value = "加载失败" } finally {
                if (seq == loadSeq) _loading.value = false
            }
        }
    }

    fun loadMeta() {
        viewModelScope.launch {
            try {
                _groups.value = Api.calGroups(session.value.token)
                // Groups are fetched before users, so if calUsers fails, groups are already
                // updated and users keep their old value.
                _users.value = Api.calUsers(session.value.token)
            } catch (_: Exception) {}
        }
    }

    fun toggleWatch(userId: Long) {
        val set = watchingOthers.value.toMutableSet()
        // add returns false when the id is already present, so the same call removes it; assigning
        // a new set makes the StateFlow emit.
        if (!set.add(userId)) set.remove(userId)
        watchingOthers.value = set
        load()
    }

    fun saveEvent(req: CalEventReq, eid: Long?, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                val resp = if (eid != null) Api.calUpdate(session.value.token, eid, req)
                else Api.calCreate(session.value.token, req)
                // load only launches its own coroutine, so onDone runs before the refreshed list
                // arrives.
                if (resp.ok) { load(); onDone() }
                else _toast.value = resp.error ?: "保存失败"
            } catch (e: ApiClient.ApiException) { _toast.value = e.error.message ?: e.message }
            catch (e: Exception) { _toast.value = "网络错误" }
        }
    }

    fun deleteEvent(eid: Long, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                Api.calDelete(session.value.token, eid)
                // This step is reached only when calDelete did not throw; its return value is not
                // checked.
                load(); onDone()
            } catch (e: ApiClient.ApiException) { _toast.value = e.error.message ?: e.message }
            catch (e: Exception) { _toast.value = "网络错误" }
        }
    }

    fun eventsOn(date: LocalDate): List<CalEvent> {
        val ds = date.format(DateTimeFormatter.ISO_DATE)
        // Dates are compared as ISO_DATE strings against the current events snapshot, and an event
        // matches on either its occurrence date or its start date.
        return _events.value.filter { e -> e.occDate == ds || e.startDate == ds }
    }

    fun holidayOn(date: LocalDate): Holiday? {
        val ds = date.format(DateTimeFormatter.ISO_DATE)
        // If several holidays share a date, only the first one in the list is returned.
        return _holidays.value.firstOrNull { it.date == ds }
    }

    fun consumeToast() { _toast.value = null }
}
