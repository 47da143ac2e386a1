/*
 * Checks sign-in with a one-time code sent by SMS or by email, and that a wrong code leaves the
 * user signed out. Before each test the intro is marked seen and the stored session is cleared, so
 * the app opens on the login screen. Tests read the code the test server last sent to an address
 * and check the stored session afterwards.
 */
package cn.jalmeria.hbstart

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Touching Portal.server starts the test server before the stores are reset.
     */
    @Before fun setUp() = runBlocking {
        Portal.server
        container.introStore.markSeen()
        container.sessionStore.clear()
    }

    /**
     * Takes the current stored session once; after a failed login its token is empty.
     */
    private fun session() = runBlocking { container.sessionStore.session.first() }

    @Test fun logsInWithTheCodeSentBySms() {
        launchApp().use {
            compose.waitForText("获取验证码")
            compose.typeInto("手机号", "13800000001")
            compose.click("获取验证码")
            // The prompt shows the phone number's last four digits, which confirms the code was
            // sent.
            compose.waitForText("尾号 0001")
            // The code is taken from the test server, since no SMS is really delivered.
            compose.typeInto("验证码", Portal.server.lastCode("13800000001")!!)
            compose.click("登录")
            compose.waitForText("实验室安全守则")
            assertEquals("张三", session().userName)
        }
    }

    @Test fun logsInWithTheCodeSentByEmail() {
        launchApp().use {
            compose.waitForText("获取验证码")
            compose.click("邮箱")
            compose.typeInto("邮箱", "lisi@lab.example")
            compose.click("获取验证码")
            compose.waitForText("验证码已发送至 lisi@lab.example")
            compose.typeInto("验证码", Portal.server.lastCode("lisi@lab.example")!!)
            compose.click("登录")
            compose.waitForText("实验室安全守则")
            assertEquals("李四", session().userName)
        }
    }

    @Test fun aWrongCodeKeepsTheUserOut() {
        launchApp().use {
            compose.waitForText("获取验证码")
            compose.typeInto("手机号", "13800000002")
            compose.click("获取验证码")
            compose.waitForText("尾号 0002")
            // Adds one to the real code modulo one million and pads it to six digits, so it always
            // differs from the real code; for example 999999 becomes 000000.
            val wrong = ((Portal.server.lastCode("13800000002")!!.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
            compose.typeInto("验证码", wrong)
            compose.click("登录")
            compose.waitForText("验证码不正确或已失效")
            // A rejected code stores no session, so the token stays empty.
            assertTrue(session().token.isEmpty())
        }
    }
}
