package cn.jalmeria.hbstart.ui.forms

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.snapshots.SnapshotStateMap

import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.FormField

/**
 * 表单填写提交：组装答案 JSON 与附件映射、取 token、调 formSubmit；
 * 成功清 Toast 并返回，失败写错误信息。
 */
internal suspend fun submitAnswers(
    visible: List<FormField>,
    answers: SnapshotStateMap<String, Any>,
    attachments: SnapshotStateMap<String, List<Pair<Uri, String>>>,
    vm: FormViewModel,
    formId: Long,
    ctx: Context,
    onBack: () -> Unit,
    onError: (String) -> Unit
) {
    val ansJson: String = buildAnswersJson(visible, answers)
    // The uri and name lists share keys and order, so index i in one matches index i in the other.
    val attUris = attachments.mapValues { it.value.map { (uri, _) -> uri } }
    val attNames = attachments.mapValues { it.value.map { (_, name) -> name } }
    // The token is read when submitting, not when the page opened.
    val token = vm.session.value.token
    val r = try { Api.formSubmit(token, formId, ansJson, attUris, attNames, ctx) }
    catch (e: Exception) { onError("提交失败: ${e.message}"); return }
    if (r.ok) {
        vm.consumeToast(); onBack()
    } else {
        // A null error still gets a message.
        onError(r.error ?: "提交失败")
    }
}
