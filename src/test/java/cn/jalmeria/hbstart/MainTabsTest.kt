package cn.jalmeria.hbstart

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTabsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun back() = compose.onAllNodesWithContentDescription("返回")[0].performClick()

    private fun loadedUrl(app: androidx.test.core.app.ActivityScenario<MainActivity>): String {
        var url: String? = null
        compose.await("no page loaded") { url = app.webView()?.let { shadowOf(it).lastLoadedUrl }; url != null }
        return url!!
    }

    @Test fun eachTabShowsItsData() {
        loginAs("13800000001")
        launchApp().use {
            compose.waitForText("实验室安全守则")
            compose.tab("应用")
            compose.waitForText("财务报销")
            compose.tab("日程")
            compose.waitForText("小组与查看他人")
            compose.tab("通知")
            compose.waitForText("欢迎使用实验室门户")
            compose.waitForText("元旦假期安排")
            compose.tab("我的")
            compose.waitForText("手机尾号 0001")
        }
    }

    @Test fun opensAnArticleAResourceAndAnInAppPage() {
        loginAs("13800000001")
        launchApp().use { app ->
            compose.waitForText("实验室安全守则")
            compose.click("实验室安全守则")
            compose.waitForText("进入实验室须穿实验服")
            back()
            compose.scrollTo("测序数据处理手册")
            compose.click("测序数据处理手册")
            assertTrue(loadedUrl(app).startsWith("${Portal.server.baseUrl}/resource/11?token="))
            back()
            compose.tab("应用")
            compose.click("仪器预约")
            compose.waitForText("仪器预约")
            assertTrue(loadedUrl(app).startsWith("${Portal.server.baseUrl}/booking?token="))
            back()
            // No app here opens the school's web site: the tap leaves the app as it is.
            shadowOf(HBApp.get()).checkActivities(true)
            compose.scrollTo("学校官网")
            compose.click("学校官网")
            compose.waitForText("学校官网")
        }
    }

    @Test fun logsOut() {
        loginAs("13800000001")
        launchApp().use {
            compose.waitForText("实验室安全守则")
            compose.tab("我的")
            compose.click("退出登录")
            compose.click("退出")
            compose.waitForText("获取验证码")
            assertTrue(runBlocking { container.sessionStore.session.first().token.isEmpty() })
        }
    }
}
