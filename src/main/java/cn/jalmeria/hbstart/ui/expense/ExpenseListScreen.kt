/*
 * Renders the expense-claim list screen. It collects the profile, both claim lists, the loading
 * flag and toast text from ExpenseViewModel, picks one list to show and draws each claim as a card
 * that opens the detail view by id. A floating button opens a category picker, and the chosen
 * category key goes to onOpenSubmit. While the loaded profile has a blank ID, a dialog that cannot
 * be dismissed asks for one, checks it with validateExpenseId and saves it through
 * model.setStudentId. Category and status keys become labels through the two maps, falling back to
 * the raw key when a key is unmapped.
 */
package cn.jalmeria.hbstart.ui.expense

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.jalmeria.hbstart.data.ExpenseClaim
import cn.jalmeria.hbstart.ui.motion.motionClickable
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.coralActive
import cn.jalmeria.hbstart.ui.theme.error
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.mutedSoft
import cn.jalmeria.hbstart.ui.theme.success
import cn.jalmeria.hbstart.ui.theme.surfaceCard
import cn.jalmeria.hbstart.ui.theme.warning

import java.util.Calendar

// 经费报销入口 + 列表页;子管理员额外显示 [全部单据/我的单据] 双 tab。

/** 学校经费平台中文映射(category / status)。 */
private val CAT_LABELS = mapOf(
    "daily" to "日常报销", "travel" to "差旅报销",
    "public" to "公费报销", "pay_for_me" to "申请采购", "loan" to "项目借款",
)
/**
 * StateChip reads labels from this map, and any status missing from it is shown as the raw key.
 */
private val STATUS_LABELS = mapOf(
    "submitted" to "已提交", "processing" to "处理中",
    "approved" to "已审批", "rejected" to "已退回", "paid" to "已打款",
    "school_submitted" to "已提交学校",
    "material_uploaded" to "用户上传补充材料，待处理",
    "loan_submitted" to "借款已申请",
    "loan_applied" to "已提交学校，等待放款",
    "loan_material_uploaded" to "用户上传补充冲账材料，待处理",
    "loan_reimbursed" to "用户上传补充冲账材料，待处理",
    "completed" to "已完成",
)

// 验证规则:
//   • 学生: 13 位, 第 5-7 位==308, 前 4 位 >= 2021 且 <= 当前年
//   • 教职工: 12 位, 以 "10504" 开头
private fun validateExpenseId(v: String): Pair<Boolean, String> {
    // Only surrounding whitespace is trimmed. An all-whitespace input would trim to "", which
    // passes the digit check because all{} is true on an empty string, and then falls to the final
    // wrong-length message.
    val s = v.trim()
    if (!s.all { it.isDigit() }) return false to "应全部为数字"
    // The upper year bound comes from the device clock on every call, so the set of accepted
    // prefixes moves with the current year.
    val year = Calendar.getInstance().get(Calendar.YEAR)
    return if (s.length == 13) {
        // After the digit check, four characters always parse, so the 0 fallback only guarantees a
        // value that fails the range test.
        val yearStart = s.substring(0, 4).toIntOrNull() ?: 0
        val code = s.substring(4, 7)
        // Example: "2022308123456" gives yearStart 2022 and code "308", so it is accepted.
        // "2020308123456" fails because 2020 is below 2021, and "2022309123456" fails on the code.
        if (yearStart in 2021..year && code == "308") {
            true to "学号格式正确"
        } else false to "学号应为 13 位:前 4 位年级(2021 起)、第 5-7 位学院编号 308"
    } else if (s.length == 12 && s.startsWith("10504")) {
        true to "教职工号格式正确"
    } else if (s.length == 12) {
        false to "教职工号应为 12 位且以 10504 开头"
    } else false to "位数不符(学号 13 位,教职工号 12 位)"
}

/**
 * Navigation stays with the caller: onOpenSubmit receives a CAT_LABELS key such as "daily", and
 * onOpenDetail receives the tapped claim's id.
 */
@Composable
fun ExpenseListScreen(
    vm: ExpenseViewModel,
    onBack: () -> Unit,
    onOpenSubmit: (String) -> Unit,
    onOpenDetail: (Long) -> Unit,
) {
    val profile by vm.profile.collectAsState()
    val mine by vm.mine.collectAsState()
    val all by vm.all.collectAsState()
    val loading by vm.loading.collectAsState()
    val toast by vm.toast.collectAsState()
    // Only the FAB sets this to true. Cancel, dismissing the dialog and picking a category each
    // set it back to false.
    var showCategoryDialog by remember { mutableStateOf(false) }

    // While profile is still null this is false, so the screen first shows the personal list with
    // no tabs. selectedTab is remembered under isSubadmin, so it restarts at 0 whenever that flag
    // changes.
    val isSubadmin = profile?.isSubadmin == true
    // subadmin: tab 0=全部单据, 1=我的单据; 普通用户: 固定"我的单据"
    var selectedTab by remember(isSubadmin) { mutableIntStateOf(0) }

    // Runs once when the screen enters composition. The profile and the personal list are
    // requested here for every user.
    LaunchedEffect(Unit) {
        vm.loadProfile()
        vm.loadList("mine")  // 先加载我的
    }
    // Keyed on the flag: the first run, with false, does nothing. Once the profile reports a
    // subadmin, the full list is fetched so tab 0 has data.
    LaunchedEffect(isSubadmin) { if (isSubadmin) vm.loadList("all") }

    // Example: a subadmin on tab 1 and a regular user both fall through to mine. Only the subadmin
    // on tab 0 sees all.
    val displayList = when {
        isSubadmin && selectedTab == 0 -> all   // 全部单据
        else -> mine                             // 我的单据
    }
    val emptyHint = when {
        isSubadmin && selectedTab == 0 -> "暂无单据"
        else -> "暂无报销单据,点击右下角 + 新建"
    }

    // The top bar's back arrow calls onBack directly; the FAB only toggles the local dialog flag.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("经费报销", color = ink) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "返回") } },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCategoryDialog = true }, containerColor = coral) {
                Icon(Icons.Default.Add, contentDescription = "新建报销", tint = Color.White)
            }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // tab 切换(仅子管理员显示)
            if (isSubadmin) {
                // Each tab click sets the index and reloads its list, even if that tab is already
                // selected, which also serves as a manual refresh.
                TabRow(selectedTabIndex = selectedTab, containerColor = canvas) {
                    Tab(
                        selected = selectedTab == 0,
                        onClick = { selectedTab = 0; vm.loadList("all") },
                    ) {
                        Text("全部单据", modifier = Modifier.padding(vertical = 12.dp),
                            color = if (selectedTab == 0) coral else muted,
                            fontWeight = if (selectedTab == 0) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                    Tab(
                        selected = selectedTab == 1,
                        onClick = { selectedTab = 1; vm.loadList("mine") },
                    ) {
                        Text("我的单据", modifier = Modifier.padding(vertical = 12.dp),
                            color = if (selectedTab == 1) coral else muted,
                            fontWeight = if (selectedTab == 1) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }

            Box(Modifier.fillMaxSize()) {
                when {
                    // The spinner shows only when nothing is on screen yet. A reload over a
                    // non-empty list keeps the old items visible with no indicator.
                    loading && displayList.isEmpty() ->
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = coral)
                    // The empty hint appears once loading ends with no items, with text depending
                    // on the tab.
                    displayList.isEmpty() ->
                        EmptyHint(emptyHint)
                    else ->
                        LazyColumn(
                            Modifier.fillMaxSize().padding(horizontal = 16.dp),
                            contentPadding = PaddingValues(vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Items are keyed by claim id so rows keep their identity across
                            // reloads. LazyColumn rejects duplicate keys, so ids in one list must
                            // be unique.
                            items(displayList, key = { it.id }) { claim ->
                                ClaimCard(
                                    claim = claim,
                                    showApplicant = isSubadmin && selectedTab == 0,
                                    onClick = { onOpenDetail(claim.id) },
                                )
                            }
                        }
                }
            }
        }
    }

    // 未登记编号时要求先登记
    profile?.let { p ->
        if (p.studentId.isBlank()) StudentIdDialog(vm)
    }

    // 选分类
    if (showCategoryDialog) {
        // The confirm slot is empty on purpose here: tapping a category row both closes the dialog
        // and starts the submit flow.
        AlertDialog(
            onDismissRequest = { showCategoryDialog = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showCategoryDialog = false }) { Text("取消") } },
            title = { Text("选择报销类型", color = ink, fontWeight = FontWeight.SemiBold) },
            text = {
                Column {
                    // mapOf keeps insertion order, so rows appear in the order declared in
                    // CAT_LABELS. The key k, not the label, is what onOpenSubmit receives.
                    CAT_LABELS.forEach { (k, v) ->
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                                .clickable { showCategoryDialog = false; onOpenSubmit(k) },
                            shape = RoundedCornerShape(10.dp),
                            color = surfaceCard,
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(v, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    when (k) {
                                        "daily" -> "网购、超市、打车等垫付物项"
                                        "travel" -> "去返程闭环 + 中间物项"
                                        "public" -> "小额无法开票的支出"
                                        "pay_for_me" -> "请财务老师申请采购网购物品"
                                        "loan" -> "借款 + 用完后冲账"
                                        else -> ""
                                    }, color = muted, style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            },
        )
    }

    // The context is read during composition because the effect below runs outside it.
    val context = LocalContext.current
    // Keyed on the toast text, so a new non-null message shows once and is then handed back
    // through vm.consumeToast(). A null value shows nothing.
    LaunchedEffect(toast) {
        toast?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); vm.consumeToast() }
    }
}

/**
 * Asks the user to register an ID, checking it as they type. The confirm button saves a valid ID
 * straight away. The first tap on an invalid ID only shows an error box, and a second tap saves it
 * anyway.
 */
@Composable
private fun StudentIdDialog(model: ExpenseViewModel) {
    var input by remember { mutableStateOf("") }
    val submitting by model.submitting.collectAsState()
    // Holds null for blank input, otherwise the (ok, message) pair. It is recomputed only when the
    // text changes.
    val valid = remember(input) { if (input.isBlank()) null else validateExpenseId(input) }
    var showError by remember { mutableStateOf(false) }

    // onDismissRequest does nothing, so back presses and outside taps leave the dialog open. It
    // goes away only when the parent stops composing it, after the profile's studentId is no
    // longer blank.
    AlertDialog(
        onDismissRequest = { /* 强制完成 */ },
        confirmButton = {
            TextButton(
                onClick = {
                    // After a failed check the button reads 确认保存 and saves the ID as typed.
                    if (valid == null || valid.first || showError) {
                        // Saving is disabled while the field is blank or a save is running, so
                        // repeated taps cannot start overlapping saves.
                        model.setStudentId(input) { model.consumeToast() }
                    } else showError = true
                },
                enabled = input.isNotBlank() && !submitting,
            ) { Text(if (showError) "确认保存" else "保存") }
        },
        dismissButton = {
            if (showError) TextButton(onClick = { showError = false }) { Text("好") }
        },
        title = { Text("登记学号/工号", color = ink, fontWeight = FontWeight.SemiBold) },
        text = {
            Column {
                Text(
                    "报销系统需要登记您的编号,以便财务归档。" +
                    "学生填学号(13 位),教职工填教职工号(12 位)。",
                    color = muted, style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.size(8.dp))
                // Every edit clears showError, so changing the text after a warning brings back
                // the normal Save step.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it; showError = false },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("学号 / 教职工号") },
                    supportingText = {
                        if (valid != null) Text(
                            valid.second,
                            color = if (valid.first) success else error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    },
                    isError = valid != null && !valid.first,
                    singleLine = true,
                )
                // This box appears only after a rejected first tap and stays until the text is
                // edited or the Ok button is pressed.
                if (showError) {
                    Spacer(Modifier.size(8.dp))
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = error.copy(alpha = 0.1f)) {
                        Text("该编号不符合规则,请重新检查后再保存。",
                            modifier = Modifier.padding(8.dp), color = error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )
}

/**
 * Draws one claim as a tappable card: category badge, claim number, status chip, an optional
 * applicant and amount line, the brief, and the creation time.
 */
@Composable
fun ClaimCard(claim: ExpenseClaim, showApplicant: Boolean = false, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().motionClickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = surfaceCard,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CategoryBadge(claim.category)
                Text(claim.claimNo, color = muted, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                StateChip(claim.status)
            }
            Spacer(Modifier.size(6.dp))
            // 子管理员视角额外显示申请人
            if (showApplicant) {
                // A null amountClaimed leaves the part after the separator empty. Otherwise it is
                // formatted to two decimals in the default locale, for example 12.5 becomes
                // "¥12.50".
                Text(claim.applicantName + "  ·  " + (claim.amountClaimed?.let { "¥%.2f".format(it) } ?: ""),
                    color = ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.size(2.dp))
            }
            // A blank brief falls back to the category label, or to an empty line when the
            // category is not in CAT_LABELS.
            Text(
                claim.brief.ifBlank { CAT_LABELS[claim.category].orEmpty() },
                color = body, style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            Spacer(Modifier.size(4.dp))
            Text("提交于 ${fmtTime(claim.createdAt)}", color = mutedSoft, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The background is coral at 12% alpha, and the text uses the darker coralActive.
 */
@Composable
private fun CategoryBadge(s: String) {
    // Falls back to the raw key when the category is not in CAT_LABELS.
    Surface(shape = RoundedCornerShape(6.dp), color = coral.copy(alpha = 0.12f)) {
        Text(CAT_LABELS[s] ?: s, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = coralActive, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun StateChip(s: String) {
    // Statuses not listed, including "processing" and "approved" from STATUS_LABELS, fall to the
    // coral color.
    val color = when (s) {
        "completed", "paid", "school_submitted" -> success
        "rejected" -> error
        "submitted", "material_uploaded",
        "loan_submitted", "loan_applied",
        "loan_material_uploaded", "loan_reimbursed" -> warning
        else -> coral
    }
    // The chip background uses the same color at 15% alpha, so the text and the tint always match.
    Surface(shape = RoundedCornerShape(6.dp), color = color.copy(alpha = 0.15f)) {
        Text(STATUS_LABELS[s] ?: s, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = color, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Fills the space it is given and centers a decorative icon, with no content description, above
 * the message.
 */
@Composable
private fun EmptyHint(s: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.Description, contentDescription = null,
                modifier = Modifier.size(40.dp), tint = mutedSoft)
            Spacer(Modifier.size(8.dp))
            Text(s, color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
