/*
 * Drives the calendar tab end to end in Robolectric against the test portal, using shared helpers
 * to log in, launch the app, type, tap and wait. One test creates, renames and deletes an event.
 * The other adds a colleague to the watched list and sees that colleague's event on the same day
 * view.
 */
package cn.jalmeria.hbstart

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun createsEditsAndDeletesAnEvent() {
        // User 13800000001 starts with no events on the shown day, which the empty-day text below
        // confirms.
        loginAs("13800000001")
        launchApp().use {
            compose.waitForText("实验室安全守则")
            compose.tab("日程")
            compose.waitForText("当天暂无日程")
            // Several nodes may carry the "新建" description, so the first one is tapped.
            compose.onAllNodesWithContentDescription("新建")[0].performClick()
            compose.typeInto("标题", "读文献")
            compose.typeInto("开始", "09:00")
            compose.typeInto("结束", "10:30")
            compose.click("保存")
            // The create dialog's title disappearing shows that the save finished and the dialog
            // closed.
            compose.waitGone("新建日程")
            // The list shows the start and end times joined by an en dash.
            compose.waitForText("09:00–10:30")
            compose.click("读文献")
            // Replaces the whole title, so the old text is not kept in front of the new one.
            compose.field("标题").performTextReplacement("写周报")
            compose.click("保存")
            compose.waitGone("编辑日程")
            compose.waitForText("写周报")
            compose.click("写周报")
            compose.click("删除")
            // After the delete, the day is back to its empty state.
            compose.waitForText("当天暂无日程")
        }
    }

    @Test fun showsTheEventsOfWatchedColleagues() {
        loginAs("13800000001")
        launchApp().use {
            compose.waitForText("实验室安全守则")
            compose.tab("日程")
            compose.waitForText("当天暂无日程")
            // Opens the picker for groups and other people's calendars, where 王老师 is listed.
            compose.click("小组与查看他人")
            compose.waitForText("王老师")
            compose.click("王老师")
            compose.click("完成")
            // 组会 appears only after 王老师 is ticked and the picker is closed with 完成.
            compose.waitForText("组会")
        }
    }
}
