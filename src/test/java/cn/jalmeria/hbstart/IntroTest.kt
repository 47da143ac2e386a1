package cn.jalmeria.hbstart

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Its own class: the intro shows only while the store (one per JVM) has never marked it seen. */
@RunWith(RobolectricTestRunner::class)
class IntroTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun theIntroShowsOnceThenTheLogin() {
        Portal.server
        launchApp().use {
            compose.waitForText("五年一程")
            compose.click("继续")
            compose.click("跳过")
            compose.waitForText("获取验证码")
            compose.await("intro not marked seen") { runBlocking { container.introStore.seen.first() } }
        }
        launchApp().use { compose.waitForText("获取验证码") }
    }
}
