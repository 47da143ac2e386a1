package cn.jalmeria.hbstart

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OAuthTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun link(client: String) = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse("hbstart://oauth?client_id=$client&redirect_uri=labwiki%3A%2F%2Fcb&state=s1&code_challenge=abc&code_challenge_method=S256"))

    @Test fun aLoggedInUserAuthorizesAnotherApp() {
        loginAs("13800000001")
        launchApp(link("lab-wiki")).use { app ->
            val back = compose.awaitStarted(app) { it.data?.scheme == "labwiki" }
            assertEquals(Intent.ACTION_VIEW, back.action)
            assertEquals("s1", back.data!!.getQueryParameter("state"))
            assertTrue(back.data!!.getQueryParameter("code")!!.isNotEmpty())
            compose.waitForText("实验室安全守则")
        }
    }

    @Test fun aRefusedRequestOffersRetryAndLeave() {
        loginAs("13800000001")
        launchApp(link("unknown")).use {
            compose.waitForText("未知的应用")
            compose.click("重试")
            compose.waitForText("未知的应用")
            compose.click("返回")
            compose.waitForText("实验室安全守则")
        }
    }
}
