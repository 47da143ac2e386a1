/*
 * Switches among list, submit and detail pages through one remembered page state, animated by a
 * fade-through; all three pages share one ExpenseViewModel, and leaving submit or detail through
 * their callbacks returns to the list and reloads the "mine" list.
 */
package cn.jalmeria.hbstart.ui.expense

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import cn.jalmeria.hbstart.HBApp
import cn.jalmeria.hbstart.ui.motion.MotionFadeThrough

/** 报销页面导航 — 列表↔详情/提交；返回键在子页面时回到列表，在列表时退出 */
@Composable
fun ExpenseScreen(onExit: () -> Unit) {
    val app = HBApp.get()
    // Remembered so the view model is built once from the session store and keeps its loaded data
    // across recompositions.
    val model = remember { ExpenseViewModel(app.container.sessionStore) }
    val page = remember { mutableStateOf<ExpensePage>(ExpensePage.List) }
    // Keyed on onExit so a new exit callback is picked up; the back key on a child page only
    // returns to the list, without reloading it.
    val goBack: () -> Unit = remember(onExit) {
        { if (page.value is ExpensePage.List) onExit() else page.value = ExpensePage.List }
    }
    BackHandler(onBack = goBack)
    MotionFadeThrough(page.value, label = "expense page") { p ->
        when (p) {
            is ExpensePage.List -> ExpenseListScreen(
                vm = model,
                onBack = onExit,
                onOpenSubmit = remember { { cat -> page.value = ExpensePage.Submit(cat) } },
                onOpenDetail = remember(model) {
                    { id -> page.value = ExpensePage.Detail(id); model.loadDetail(id) }
                },
            )
            is ExpensePage.Submit -> ExpenseSubmitScreen(
                model = model,
                category = p.category,
                onDone = remember(model) { { page.value = ExpensePage.List; model.loadList("mine") } },
            )
            is ExpensePage.Detail -> ExpenseDetailScreen(
                vm = model,
                claimId = p.id,
                onBack = remember(model) { { page.value = ExpensePage.List; model.loadList("mine") } },
            )
        }
    }
}
