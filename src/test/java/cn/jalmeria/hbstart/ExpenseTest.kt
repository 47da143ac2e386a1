/*
 * Covers the expense claim app end to end: registering a student or staff ID on first visit,
 * saving an ID that fails the format check after confirmation, submitting a daily claim with an
 * invoice, and a pay-for-me claim going back and forth between applicant and assignee. UI steps
 * run through the shared compose helpers; results are checked on the test portal's server state or
 * through the app's own Api with the stored session token.
 */
package cn.jalmeria.hbstart

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.jalmeria.hbstart.data.Api
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpenseTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads and writes the test server's user records directly, so a test can set a precondition
     * such as an empty student ID.
     */
    private fun user(id: Long) = Portal.server.users.first { it.id == id }

    /**
     * Logs in, launches the app and opens 财务报销 from the 应用 tab; the caller closes the returned
     * scenario with use.
     */
    private fun openExpense(phone: String): ActivityScenario<MainActivity> {
        loginAs(phone)
        return launchApp().also {
            compose.waitForText("实验室安全守则")
            compose.tab("应用")
            compose.click("财务报销")
        }
    }

    /** A pay-for-me claim of user 1 for user 3, made through the app's own Api. */
    private fun payForMeClaim(): Long = runBlocking {
        loginAs("13800000001")
        val token = container.sessionStore.session.first().token
        // Line items are sent as one JSON string, and the assignee is user 3 given as the string
        // "3".
        val fields = mapOf("brief" to "采购移液枪头", "assignee_id" to "3", "platform" to "jd", "payment_method" to "wechat",
            "pay_link" to "https://item.example/1", "items" to """[{"name":"枪头","qty":"2","price":"30"}]""")
        // The QR screenshot is sent under the field name pay_qr_screenshot, with its file paired
        // with an upload name.
        val files = mapOf("pay_qr_screenshot" to listOf(tempFile("qr.png", pngBytes()) to "qr.png"))
        // The id is non-null here because the create call succeeded; the tests use it to read the
        // claim's status on the server.
        Api.expenseCreate(token, "pay_for_me", fields, files, ApplicationProvider.getApplicationContext()).id!!
    }

    @Test fun firstVisitAsksForTheStudentId() {
        // An empty ID makes the app ask for registration when the page opens.
        user(2).studentId = ""
        openExpense("13800000002").use {
            compose.waitForText("登记学号/工号")
            compose.typeInto("学号", "2023308123456")
            compose.click("保存")
            compose.waitGone("登记学号/工号")
            // The saved value is checked on the server record, not just on screen.
            assertEquals("2023308123456", user(2).studentId)
        }
    }

    @Test fun anIdFailingTheRuleCanBeSavedOnConfirmation() {
        // Same start as the previous test, but the value entered next fails the app's rule and
        // needs a second confirmation.
        user(2).studentId = ""
        openExpense("13800000002").use {
            compose.waitForText("登记学号/工号")
            compose.typeInto("学号", "1234567890123")
            compose.click("保存")
            compose.waitForText("该编号不符合规则")
            compose.click("确认保存")
            compose.waitGone("登记学号/工号")
            assertEquals("1234567890123", user(2).studentId)
        }
    }

    @Test fun submitsADailyClaimWithAnInvoice() {
        // A stored ID skips the registration prompt, so the list is shown straight away.
        user(1).studentId = "2023308123456"
        openExpense("13800000001").use { app ->
            compose.onAllNodesWithContentDescription("新建报销")[0].performClick()
            compose.click("日常报销")
            compose.waitForText("事由")
            compose.typeInto("事由", "打车去测序公司")
            compose.typeInto("金额", "56.5")
            compose.waitForText("王老师")
            compose.click("王老师")
            compose.click("发票 *")
            // Answers the file picker opened by tapping the invoice field.
            app.pick(tempFile("invoice.png", pngBytes()))
            compose.waitForText("invoice.png")
            compose.click("提交报销")
            // The button shows a spinner while sending, so the new claim is awaited on the server.
            compose.await("claim not stored") {
                // Polls the applicant's own list until its newest claim has this brief.
                runBlocking { Api.expenseList(container.sessionStore.session.first().token, "mine") }.items.firstOrNull()?.brief == "打车去测序公司"
            }
            compose.waitForText("打车去测序公司")
            val claim = runBlocking { Api.expenseList(container.sessionStore.session.first().token, "mine") }.items.first()
            // The amount typed as "56.5" is stored as a number, compared with zero tolerance.
            assertEquals(56.5, claim.amountClaimed!!, 0.0)
            assertEquals(listOf("invoice.png"), claim.attachments.map { it.originalName })
        }
    }

    @Test fun theAssigneeProcessesAndTheApplicantSupplements() {
        user(1).studentId = "2023308123456"
        // The claim is created through the Api as user 1 before user 3 opens the app.
        val id = payForMeClaim()
        // User 3 is the assignee, so the claim appears under 全部单据.
        openExpense("13800000003").use { app ->
            compose.click("全部单据")
            compose.click("采购移液枪头")
            compose.click("开始处理")
            compose.waitForText("已打款/已采购")
            compose.click("已打款/已采购")
            compose.click("确认")
            compose.waitForText("处理记录")
            // Polls the server until the claim's status is paid.
            compose.await("not paid") { Portal.server.claimStatus(id) == "paid" }
            // Opening an attachment downloads it and offers it to other apps.
            compose.click("qr.png")
            compose.awaitStarted(app) { it.action == android.content.Intent.ACTION_CHOOSER }
        }
        // Back as the applicant, who now has to upload the invoice and order page.
        openExpense("13800000001").use { app ->
            compose.click("采购移液枪头")
            compose.click("发票 *")
            app.pick(tempFile("fapiao.pdf", "%PDF".toByteArray()))
            compose.click("商品订单页 *")
            app.pick(tempFile("order.png", pngBytes()))
            compose.click("提交补充资料")
            // After both required files are uploaded, the status moves to material_uploaded and
            // the claim waits for a sub-admin.
            compose.await("not supplemented") { Portal.server.claimStatus(id) == "material_uploaded" }
            compose.waitForText("等待子管理员处理")
        }
    }
}
