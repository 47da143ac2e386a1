/*
 * Switches the form collector between a list page and fill, edit and responses pages, all held in
 * one remembered FormPage value and sharing a single FormViewModel. Each navigation callback first
 * sets the new page and then asks the view model to load that page's data. Leaving any sub-page
 * returns to the list and reloads it, and the system back button follows the same rule. View-model
 * toast messages are shown and cleared here for every page.
 */
package cn.jalmeria.hbstart.ui.forms

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import cn.jalmeria.hbstart.HBApp
import cn.jalmeria.hbstart.ui.motion.MotionFadeThrough

/**
 * 表单收集页的页面切换。四个子 Screen (List/Fill/Edit/Responses)。
 *
 * 跨页后退约定:
 *   Fill/Edit/Responses 的 onExit → State.List,并 [FormViewModel.loadList] 刷新;
 *   List 的 onExit → [onExit]。
 */
@Composable
fun FormCollectorScreen(onExit: () -> Unit) {
    val app = HBApp.get()
    // Remembered, so one view model serves every page switch while this screen stays in
    // composition, and it is rebuilt if the screen leaves composition.
    val vm = remember { FormViewModel(app.container.sessionStore) }

    var current by remember { mutableStateOf<FormPage>(FormPage.List) }

    val onBack = remember(onExit) {
        {
            // `current` is read when the lambda runs, not when it is built, so remembering it
            // keyed only on onExit still acts on the page shown now.
            when (current) {
                is FormPage.List -> onExit()
                else -> current = FormPage.List
            }
            Unit
        }
    }
    // 系统返回:子页回到列表,列表页则退出。
    BackHandler(onBack = onBack)

    // Every page's messages (saved, failures) are shown here, then cleared.
    val toast by vm.toast.collectAsState()
    val context = LocalContext.current
    // Keyed on the message, so a new message restarts the effect; consumeToast resets it, and the
    // null that follows is skipped by let.
    LaunchedEffect(toast) {
        toast?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); vm.consumeToast() }
    }

    MotionFadeThrough(targetState = current, label = "form collector page") { c ->
        when (c) {
            is FormPage.List -> {
                val onOpen = remember(vm) {
                    { id: Long ->
                        current = FormPage.Fill(id)
                        vm.loadDetail(id)
                        Unit
                    }
                }
                val onNew = remember(vm) {
                    { editId: Long? ->
                        current = if (editId == null) FormPage.Edit(null, true) else FormPage.Edit(editId, false)
                        if (editId != null) vm.loadDetail(editId)
                        vm.loadTargets()
                        Unit
                    }
                }
                val onResponses = remember(vm) {
                    { id: Long ->
                        current = FormPage.Responses(id)
                        // The responses page needs both the form's progress and its responses, so
                        // both are requested for the same id.
                        vm.loadProgress(id)
                        vm.loadResponses(id)
                        Unit
                    }
                }
                FormListScreen(vm, onExit, onOpen, onNew, onResponses)
            }
            is FormPage.Fill -> {
                val id = c.id
                val onBack = remember(vm) {
                    {
                        current = FormPage.List
                        vm.loadList()
                        Unit
                    }
                }
                FormFillScreen(vm, id, onBack)
            }
            is FormPage.Edit -> {
                val id = c.id
                val isNew = c.isNew
                val onBack = remember(vm) {
                    {
                        current = FormPage.List
                        vm.loadList()
                        Unit
                    }
                }
                FormEditScreen(vm, id, isNew, onBack)
            }
            is FormPage.Responses -> {
                val id = c.id
                val onBack = remember(vm) {
                    {
                        current = FormPage.List
                        vm.loadList()
                        Unit
                    }
                }
                val onEdit = remember(vm) {
                    {
                        // Reuses this page's form id, so editing opens straight from the responses
                        // page without passing through the list.
                        current = FormPage.Edit(id, false)
                        vm.loadDetail(id)
                        vm.loadTargets()
                        Unit
                    }
                }
                FormResponsesScreen(vm, id, onBack, onEdit)
            }
        }
    }
}
