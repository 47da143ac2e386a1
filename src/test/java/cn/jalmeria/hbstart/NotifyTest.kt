package cn.jalmeria.hbstart

import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import cn.jalmeria.hbstart.data.notify.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun marksReadDeletesAndClears() {
        loginAs("13800000002")
        Portal.server.notify(2, "仪器维护", "离心机周五停用")
        Portal.server.notify(2, "组会提醒", "周四 14:00")
        launchApp().use {
            compose.waitForText("实验室安全守则")
            compose.tab("通知")
            compose.waitForText("组会提醒")
            compose.waitForText("元旦假期安排")
            compose.await("unread") { container.notifyCenter.unread.value == 3 }
            compose.click("组会提醒")
            compose.await("not marked read") { container.notifyCenter.unread.value == 2 }
            // A second tap on the read card leaves the count alone.
            compose.click("组会提醒")
            compose.scrollTo("仪器维护")
            compose.onNode(hasText("仪器维护")).performTouchInput { swipeLeft() }
            compose.waitGone("仪器维护")
            assertEquals(1, container.notifyCenter.unread.value)
            compose.click("全部已读")
            compose.await("no toast") { lastToast() == "已全部标记为已读" }
            assertEquals(0, container.notifyCenter.unread.value)
            compose.onAllNodes(hasText("清空"))[0].performClick()
            compose.waitForText("清空全部通知")
            compose.onAllNodes(hasText("清空"))[1].performClick()
            compose.waitForText("暂无通知")
        }
    }

    @Test fun aPushedNotificationIsPostedAndOpensTheNotifyTab() {
        loginAs("13800000003")
        // Not closed: closing the scenario after the service has run never returns under Robolectric.
        launchApp().let { app ->
            compose.waitForText("实验室安全守则")
            // MainScaffold starts the push service; the test runs the service it asked for.
            val started = shadowOf(ApplicationProvider.getApplicationContext<HBApp>()).nextStartedService
            assertEquals(NotificationService::class.java.name, started.component!!.className)
            Robolectric.buildService(NotificationService::class.java, started).create().startCommand(0, 1)
            val nm = ApplicationProvider.getApplicationContext<HBApp>().getSystemService(NotificationManager::class.java)
            compose.await("no SSE stream") { Portal.server.streaming(3) }
            Portal.server.notify(3, "设备年检", "请于周二前预约")
            compose.await("no system notification") { shadowOf(nm).allNotifications.isNotEmpty() }
            val posted = shadowOf(nm).allNotifications.last()
            assertEquals(HBApp.CHANNEL_PUSH, posted.channelId)
            assertEquals("设备年检", shadowOf(posted).contentTitle)
            val tap = shadowOf(posted.contentIntent).savedIntent
            assertEquals("notify", tap.getStringExtra(MainActivity.EXTRA_TAB))
            // MainActivity is singleTop, so the tap reaches it through onNewIntent.
            app.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
            compose.waitForText("设备年检")
            compose.waitForText("全部已读")
            // A stream that the server ends is opened again after the 2 s backoff, not at once.
            Portal.server.endStreams(3)
            compose.await("stream not ended, or opened again at once") { !Portal.server.streaming(3) }
            val ended = System.currentTimeMillis()
            compose.await("stream not opened again") { Portal.server.streaming(3) }
            assertTrue(System.currentTimeMillis() - ended >= 1500)
        }
    }
}
