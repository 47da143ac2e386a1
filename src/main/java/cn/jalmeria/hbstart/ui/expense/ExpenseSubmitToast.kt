/*
 * Shows any pending view-model toast other than the success text as an error dialog, then consumes
 * the toast.
 */
package cn.jalmeria.hbstart.ui.expense

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** 提交页 toast 处理：非“提交成功”的提示转为错误弹窗，随后消费 toast */
internal fun handleSubmitToast(toast: State<String?>, vm: ExpenseViewModel, errMsg: MutableState<String>, showErrDialog: MutableState<Boolean>) {
    toast.value?.let {
        if (it != "提交成功") { errMsg.value = it; showErrDialog.value = true }
        vm.consumeToast()
    }
}
