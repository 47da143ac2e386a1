package cn.jalmeria.hbstart

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = runBlocking {
        Portal.server
        container.introStore.markSeen()
        container.sessionStore.clear()
    }

    @Test fun logsInWithTheCodeSentBySms() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("获取验证码")
            compose.field("手机号").performTextInput("13800000001")
            compose.click("获取验证码")
            compose.waitForText("尾号 0001")
            compose.field("验证码").performTextInput(Portal.server.lastCode("13800000001")!!)
            compose.click("登录")
            compose.waitForText("实验室安全守则")
            assertEquals("张三", runBlocking { container.sessionStore.session.first().userName })
        }
    }
}
