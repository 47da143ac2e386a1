/*
 * Runs the form collection app end to end against the test portal. It builds a form in the editor,
 * edits a draft twice and publishes it, fills and submits a published form with conditional blocks
 * and a file, then closes and deletes a form. The form helper creates forms directly through the
 * Api as user 13800000003, who is 王老师, targeted at users 1 and 2. UI steps use the shared compose
 * helpers, and saved results are checked through Api.formList and Api.formDetail with the session
 * token.
 */
package cn.jalmeria.hbstart

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.test.core.app.ActivityScenario
import cn.jalmeria.hbstart.data.Api
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Opens 表单收集 and waits for the 待填写 tab, so the caller starts on a loaded list.
     */
    private fun openForms(phone: String): ActivityScenario<MainActivity> {
        loginAs(phone)
        return launchApp().also {
            compose.waitForText("实验室安全守则")
            compose.tab("应用")
            compose.click("表单收集")
            compose.waitForText("待填写")
        }
    }

    /**
     * A form of 王老师 for 张三 and 李四 with a required text field, a file field, a radio whose
     * "-80℃" shows a block with a required child and checkboxes whose two options show another
     * block, saved (and published) through the app's Api.
     */
    private fun form(title: String, publish: Boolean): Long = runBlocking {
        // Forms are created by user 13800000003; tests that fill them then log in as another user.
        loginAs("13800000003")
        val token = container.sessionStore.session.first().token
        // Condition blocks name the field that controls them and the value that shows them. For
        // checkboxes that value joins both options with a comma, so the block opens only when both
        // are ticked.
        val fields = """[{"key":"k1","label":"课题名称","type":"text","required":true},{"key":"k2","label":"实验照片","type":"file"},
            {"key":"k3","label":"存放温度","type":"radio","options":["常温","-80℃"]},
            {"key":"k4","label":"液氮","type":"condition","trigger_field":"k3","trigger_value":"-80℃","children":[{"key":"k5","label":"液氮预约号","type":"text","required":true}]},
            {"key":"k6","label":"用到的仪器","type":"checkbox","options":["离心机","PCR仪"]},
            {"key":"k7","label":"仪器块","type":"condition","trigger_field":"k6","trigger_value":"离心机,PCR仪","children":[{"key":"k8","label":"使用时长","type":"text"}]}]"""
        // Targets users 1 and 2 by id, so the form's progress counts out of 2.
        val id = Api.formSave(token, true, 0, title, "第一行\n第二行", fields, "users", "[1,2]", "[]", false).id!!
        // Without publishing, the form stays a draft that can still be edited.
        if (publish) Api.formPublish(token, id)
        id
    }

    @Test fun createsAFormWithTwoFieldsAndSavesIt() {
        openForms("13800000003").use {
            // Several nodes may carry the "新建表单" description, so the first one is tapped.
            compose.onAllNodesWithContentDescription("新建表单")[0].performClick()
            compose.typeInto("标题", "实验室满意度调查")
            compose.typeInto("描述", "请如实填写\n谢谢")
            compose.click("+ 文本")
            compose.waitForText("新文本")
            compose.onNode(hasText("新文本")).performTextReplacement("姓名")
            compose.click("+ 附件")
            compose.click("+ 单选")
            // Options typed one per line, the Enter on its own as a user types it.
            compose.onAllNodes(hasSetTextAction()).onLast().apply {
                // The options are typed as two lines, and the test later expects exactly two
                // options.
                performTextInput("周五 15:00"); performTextInput("\n"); performTextInput("周六 10:00")
            }
            // A condition block's trigger field is chosen by tapping its box, then the menu item.
            compose.click("+ 条件块")
            // The box is scrolled into view first, then tapped by touch to open its menu.
            compose.onNode(hasText("请选择")).apply { performScrollTo() }.performTouchInput { click() }
            // Once the menu is open, "新单选" shows both in the field's own card and as a menu item,
            // so more than one node means the menu is up.
            compose.await("menu not open") { compose.onAllNodes(hasText("新单选")).fetchSemanticsNodes().size > 1 }
            // The menu item comes last among the matches, after the card's own label.
            compose.onAllNodes(hasText("新单选")).onLast().performClick()
            compose.waitGone("请选择")
            compose.click("指定用户")
            compose.waitForText("张三")
            // The picker's rows are one list, so its checkboxes are siblings of every name; 张三's comes first.
            compose.onAllNodes(isToggleable() and hasAnySibling(hasText("张三")))[0].performSemanticsAction(SemanticsActions.OnClick)
            compose.click("保存草稿")
            compose.waitForText("已创建")
            compose.click("已创建")
            compose.waitForText("实验室满意度调查")
            val saved = runBlocking { Api.formList(container.sessionStore.session.first().token) }.created.first { it.title == "实验室满意度调查" }
            // The fields are saved in the order they were added, with the default labels kept for
            // the ones that were not renamed.
            assertEquals(listOf("姓名", "新附件", "新单选", "新条件块"), saved.fields.map { it.label })
            // The condition block's trigger is the radio field's key, which shows the menu choice
            // was stored.
            assertEquals(saved.fields[2].key, saved.fields[3].triggerField)
            // Splitting on the typed newline gives one option per line.
            assertEquals(listOf("周五 15:00", "周六 10:00"), saved.fields[2].options)
            // Only 张三, user 1, was ticked, so the targets are just "1".
            assertEquals("1", saved.targetUserIds)
        }
    }

    /** Waits until the editor holds the saved title, then saves [edit] made to it. */
    private fun editAndSave(title: String, edit: () -> Unit) {
        // Opens the form from the 已创建 tab and enters its editor.
        compose.click("已创建")
        compose.scrollTo(title)
        compose.click(title)
        compose.click("编辑")
        compose.await("editor not filled with «$title»") {
            // The edit only runs once a text field holds the saved title, so it is applied to the
            // loaded form rather than an empty editor.
            compose.onAllNodes(hasSetTextAction() and hasText(title)).fetchSemanticsNodes().isNotEmpty()
        }
        edit()
        compose.click("保存草稿")
        compose.waitForText("已创建")
    }

    @Test fun editsADraftTwiceThenPublishesIt() {
        // The form is created unpublished, so it stays editable as a draft.
        val id = form("组会反馈", publish = false)
        openForms("13800000003").use {
            // The first text field is the title, so this renames the form; the next edit looks it
            // up by its new title.
            editAndSave("组会反馈") { compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("组会反馈(修订)") }
            editAndSave("组会反馈(修订)") { compose.field("描述").performTextReplacement("只收本周") }
            // Reads the stored form so that both saves can be checked on the server.
            val saved = runBlocking { Api.formDetail(container.sessionStore.session.first().token, id) }
            assertEquals("组会反馈(修订)" to "只收本周", saved.title to saved.description)
            compose.click("已创建")
            compose.scrollTo("组会反馈(修订)")
            compose.click("组会反馈(修订)")
            compose.click("发布")
            // Publishing is confirmed when the server reports the form's status as open.
            compose.await("not open") { runBlocking { Api.formDetail(container.sessionStore.session.first().token, id) }.status == "open" }
        }
    }

    @Test fun fillsAndSubmitsAFormWithAFile() {
        // User 2, 李四, is one of the two targets and fills the form.
        form("仪器使用登记", publish = true)
        openForms("13800000002").use { app ->
            compose.click("仪器使用登记")
            compose.waitForText("课题名称")
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("PCR 优化")
            // Choosing "-80℃" opens the block, whose required child must be filled.
            compose.onAllNodes(isSelectable() and hasAnySibling(hasText("-80℃")))[1].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("液氮预约号")
            // The second text field is the block's required child, which exists only after "-80℃"
            // was chosen.
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("LN-042")
            // Both options ticked, the second first, still open their block.
            compose.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
            compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("使用时长")
            compose.click("选择文件")
            app.pick(tempFile("gel.png", pngBytes()))
            compose.waitForText("gel.png")
            compose.click("提交")
            compose.waitForText("待填写")
        }
        openForms("13800000003").use {
            compose.click("已创建")
            compose.click("仪器使用登记")
            // One of the two targeted users has answered.
            compose.waitForText("已填 1 / 2")
            // 张三, user 1, has not filled the form yet.
            compose.waitForText("未填:张三")
            compose.waitForText("李四")
            compose.waitForText("PCR 优化")
            // The answer inside the condition block is listed under its label.
            compose.waitForText("液氮预约号: LN-042")
        }
    }

    @Test fun closesThenDeletesAForm() {
        // Published, so the form can be closed from its detail page.
        form("年终聚餐报名", publish = true)
        openForms("13800000003").use {
            compose.click("已创建")
            compose.scrollTo("年终聚餐报名")
            compose.click("年终聚餐报名")
            // Closing returns to the list, and the form is then reopened to delete it.
            compose.click("关闭")
            compose.waitForText("已创建")
            compose.click("已创建")
            compose.scrollTo("年终聚餐报名")
            compose.click("年终聚餐报名")
            // No responses: the button still gets its height.
            compose.waitForText("暂无回复")
            // Checks that the delete button is actually shown when there are no responses.
            compose.onNode(hasText("删除表单")).assertIsDisplayed()
            compose.click("删除表单")
            compose.click("删除")
            compose.waitForText("已创建")
            compose.waitGone("年终聚餐报名")
        }
    }
}
