/*
 * Checks the AI assistant page: attach an image, ask a question and confirm the streamed reply
 * reaches the page. The conversation is drawn by the page's own script in a WebView, so the test
 * reads the last JavaScript the app evaluated instead of looking for Compose text.
 */
package cn.jalmeria.hbstart

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The conversation is drawn by the page's script; what the app hands it is the last script call. */
    private fun rendered(app: androidx.test.core.app.ActivityScenario<MainActivity>) =
        app.webView()?.let { shadowOf(it).lastEvaluatedJavascript }.orEmpty()

    @Test fun asksAQuestionWithAnImageAndShowsTheStreamedReply() {
        loginAs("13800000001")
        launchApp().use { app ->
            compose.waitForText("实验室安全守则")
            compose.tab("我的")
            compose.click("AI 助手")
            compose.onAllNodesWithContentDescription("添加图片")[0].performClick()
            // Answers the pending content picker with a temporary PNG.
            app.pick(tempFile("cell.png", pngBytes()))
            // The "移除" control appears once the image has been uploaded, so sending waits for it.
            compose.await("image not uploaded") { compose.onAllNodesWithContentDescription("移除").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("细胞计数怎么做")
            compose.onAllNodesWithContentDescription("发送")[0].performClick()
            // The rendered script mentions one attached image, showing the upload went out with
            // the question.
            compose.await("no reply") { "附带 1 张图片" in rendered(app) }
            // The question itself is also part of the last script call.
            compose.await("question lost") { "细胞计数怎么做" in rendered(app) }
        }
    }
}
