package cn.jalmeria.hbstart

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun submitsAnEntryWithAFile() {
        loginAs("13800000002")
        launchApp().use { app ->
            compose.waitForText("实验室安全守则")
            compose.tab("我的")
            compose.click("提交收录")
            compose.click("PDF")
            compose.typeInto("标题", "PCR 实验记录模板")
            compose.typeInto("备注", "组内通用")
            compose.click("选择文件(可选)")
            app.pick(tempFile("template.pdf", "%PDF-1.4".toByteArray()))
            compose.waitForText("template.pdf")
            compose.click("提交")
            compose.waitForText("AI 助手")
            val sent = Portal.server.submissions.last()
            assertEquals("pdf", sent["type"])
            assertEquals("PCR 实验记录模板", sent["title"])
            assertEquals("template.pdf", sent["file"])
        }
    }

    @Test fun opensTheWebVersionSignedIn() {
        loginAs("13800000002")
        launchApp().use { app ->
            compose.waitForText("实验室安全守则")
            compose.tab("我的")
            compose.click("在浏览器打开 Web 版")
            val browser = compose.awaitStarted(app) { it.action == Intent.ACTION_VIEW }
            assertTrue(browser.dataString!!.startsWith("${Portal.server.baseUrl}/?token="))
        }
    }
}
