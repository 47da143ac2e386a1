/*
 * Runs the app under Robolectric against the in-process portal with a chosen version-check answer,
 * then drives the Compose UI by visible text; reset restores "ok" after each test so later tests
 * see no prompt.
 */
package cn.jalmeria.hbstart

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VersionTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Sets the mode before login and launch, so the app's first version check already sees it;
     * each test closes the result through use.
     */
    private fun launchWith(mode: String) = run {
        Portal.server.versionMode = mode
        loginAs("13800000001")
        launchApp()
    }

    @After fun reset() { Portal.server.versionMode = "ok" }

    @Test fun aForcedUpdateReplacesEveryScreen() {
        launchWith("force").use {
            compose.waitForText("前往下载更新")
            compose.click("前往下载更新")
            val opened = shadowOf(ApplicationProvider.getApplicationContext<HBApp>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("${Portal.server.baseUrl}/download/hbstart-1.7.0.apk", opened.dataString)
            // The prompt is still shown after the download was opened, so a forced update cannot
            // be left.
            compose.waitForText("前往下载更新")
        }
    }

    @Test fun aSuggestedUpdateCanBePutOff() {
        launchWith("suggest").use {
            compose.waitForText("稍后再说")
            compose.waitForText("1.7.0")
            compose.click("稍后再说")
            compose.waitGone("稍后再说")
            compose.waitForText("实验室安全守则")
        }
    }

    @Test fun devModeIsNoticed() {
        launchWith("dev").use {
            compose.waitForText("当前服务处于开发模式")
            compose.click("知道了")
            compose.waitGone("当前服务处于开发模式")
        }
    }
}
