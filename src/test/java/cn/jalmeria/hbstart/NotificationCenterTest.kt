package cn.jalmeria.hbstart

import cn.jalmeria.hbstart.data.WsMessage
import cn.jalmeria.hbstart.data.notify.NotificationCenter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The push rules: what the stream changes and which notifications get posted. */
class NotificationCenterTest {
    private val center = NotificationCenter()
    private val pushed = mutableListOf<String>()

    init { center.onPush = { title, _ -> pushed += title } }

    private fun frame(id: Long) = WsMessage(type = "notification", id = id, title = "t$id")

    @Test fun streamFramesUpdateTheListAndTheUnreadCount() {
        center.onWsMessage(WsMessage(type = "hello", unread = 4))
        assertEquals(4, center.unread.value)
        assertTrue(center.onWsMessage(frame(7)))
        assertTrue(center.onWsMessage(frame(7)))
        assertEquals(listOf(7L), center.items.value.map { it.id })
        assertFalse(center.onWsMessage(WsMessage(type = "notification")))
        assertEquals(6, center.unread.value)
    }

    @Test fun onlyNotificationsAboveTheWatermarkArePostedOldestFirst() {
        listOf(8L, 3L, 6L).forEach { center.onWsMessage(frame(it)) }
        assertEquals(8L, center.checkNewAndNotify(5))
        assertEquals(listOf("t6", "t8"), pushed)
        assertEquals(8L, center.checkNewAndNotify(8))
        assertEquals(2, pushed.size)
    }

    @Test fun theFirstCheckOnlySetsTheWatermark() = runBlocking {
        var stored = 0L
        center.baselineProvider = { stored }
        center.baselineUpdater = { stored = it }
        center.onWsMessage(frame(4))
        center.checkAndNotify()
        assertEquals(4L, stored)
        assertTrue(pushed.isEmpty())
        center.onWsMessage(frame(9))
        center.checkAndNotify()
        assertEquals(9L, stored)
        assertEquals(listOf("t9"), pushed)
    }
}
