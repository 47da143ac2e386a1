/*
 * Builds the Compose screen for creating or editing a form draft. FormEditScreen keeps its own
 * editable copy of the title, description, fields, target type, chosen user and group ids and the
 * repeat-submission flag. When an existing form is edited, that copy is filled once from the view
 * model's detail flow, and after that only local edits change it. FieldEditCard never changes a
 * field in place; it passes a changed copy up, which replaces the list entry at its index.
 * UserPicker and GroupPicker add and remove ids directly in the shared snapshot lists, and saving
 * checks the local state before passing it to vm.save.
 */
package cn.jalmeria.hbstart.ui.forms

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.FormField
import cn.jalmeria.hbstart.data.FormTarget
import cn.jalmeria.hbstart.ui.theme.Canvas
import cn.jalmeria.hbstart.ui.theme.Coral
import cn.jalmeria.hbstart.ui.theme.Ink
import cn.jalmeria.hbstart.ui.theme.Muted
import cn.jalmeria.hbstart.ui.theme.SurfaceCard
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 表单编辑页
 *
 * - 顶部输入 title + description
 * - 字段列表(删除/改标题/改 required/改选项)
 * - 字段列表下方的"添加字段"按钮,选择字段类型
 * - 保存草稿按钮
 *
 * 字段类型都用文字按钮代替 icon。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FormEditScreen(
    vm: FormViewModel,
    id: Long?,
    isNew: Boolean,
    onBack: () -> Unit,
) {
    // All three flows are collected as state, so a new detail, a new target list or a change in
    // the submitting flag recomposes the screen.
    val d by vm.detail.collectAsState()
    val targets by vm.targets.collectAsState()
    val saving by vm.submitting.collectAsState()

    // Everything the user edits lives in these remembered states. The view model only sees it when
    // save is pressed.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    val fields = remember { mutableStateListOf<FormField>() }
    // targetType holds one of "all", "users" or "groups", the values offered by the chips below,
    // and it starts at "all".
    var targetType by remember { mutableStateOf("all") }
    val userIds = remember { mutableStateListOf<Long>() }
    val groupIds = remember { mutableStateListOf<Long>() }
    var allowMultiple by remember { mutableStateOf(false) }
    // loaded makes the prefill run at most once, so a later emission of detail cannot overwrite
    // edits the user has already made.
    var loaded by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }

    // 编辑已有表单时,详情加载后回填一次
    LaunchedEffect(d) {
        // New forms skip the prefill. A null detail means it has not arrived yet, and because the
        // effect is keyed on d, it runs again when d changes.
        if (loaded || d == null || isNew) return@LaunchedEffect
        // d is a delegated property, so Kotlin cannot smart-cast it; the null check just above is
        // what guards this assertion.
        val form = d!!
        title = form.title
        description = form.description ?: ""
        // Each list is cleared before addAll so it holds exactly the loaded values instead of
        // having them appended to older entries.
        fields.clear(); fields.addAll(form.fields)
        targetType = form.targetType
        // allowMultiple arrives as a number. Only 1 counts as true, and 0 or any other value
        // leaves the box unchecked.
        allowMultiple = form.allowMultiple == 1
        // The stored id strings go through parseIds, which keeps only the comma-separated parts
        // that read as whole numbers.
        userIds.clear(); userIds.addAll(parseIds(form.targetUserIds))
        groupIds.clear(); groupIds.addAll(parseIds(form.targetGroupIds))
        loaded = true
    }

    // On save, checks run in this order: title, at least one field, then users or groups when
    // those targets are chosen. Only the first failing message is shown. Fields are sent as a JSON
    // array, ids as a JSON list (for example [3, 7] becomes "[3,7]"), and a null `id` is
    // sent as 0. The view model is given `onBack` as the callback to leave the screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isNew) "新建表单" else "编辑表单", color = Ink, style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { IconButton(onClick = onBack) { Text("<") } },
            )
        },
        containerColor = Canvas,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = title, onValueChange = { title = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标题") },
                singleLine = true,
            )
            OutlinedTextField(
                value = description, onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("描述") },
                minLines = 2,
            )

            Text("字段", color = Ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium)
            // Each card captures its index when it is composed. Delete and change act on that
            // position in the snapshot list, and both removal and replacement recompose the list.
            fields.forEachIndexed { idx, f ->
                FieldEditCard(
                    field = f,
                    allFields = fields,
                    onDelete = { fields.removeAt(idx) },
                    onChange = { fields[idx] = it },
                )
            }

            // 添加字段
            Text("添加字段", color = Muted, style = MaterialTheme.typography.bodySmall)
            FlowRow(
                modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp), maxItemsInEachRow = 3,
            ) {
                // These type strings are the ones FieldEditCard matches to choose its tag and
                // controls. Each new field gets a key made from the current time in milliseconds
                // and starts as not required.
                listOf(
                    "text" to "文本", "textarea" to "多行", "number" to "数字",
                    "radio" to "单选", "checkbox" to "多选", "select" to "下拉",
                    "file" to "附件", "note" to "说明", "condition" to "条件块",
                ).forEach { (type, label) ->
                    AssistChip(
                        onClick = {
                            val nf = FormField(
                                key = "f_${System.currentTimeMillis()}", label = "新$label", type = type,
                                required = false,
                            )
                            // condition 块初始化触发字段与触发值
                            if (type == "condition") {
                                // These vars are set before the field joins the snapshot list, so
                                // nothing on screen is yet showing this object when it changes.
                                nf.triggerField = ""; nf.triggerValue = ""
                            }
                            fields.add(nf)
                        },
                        label = { Text("+ $label") },
                    )
                }
            }

            // 推送目标
            Text("填写人", color = Ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Switching chips only changes targetType. Ids already chosen under the other type
                // are kept, and both id lists are sent on save whatever the type.
                listOf("all" to "全体", "users" to "指定用户", "groups" to "指定分组").forEach { (v, l) ->
                    FilterChip(selected = targetType == v, onClick = { targetType = v }, label = { Text(l) })
                }
            }

            // The user picker appears only once targets has loaded with a user list; until then
            // nothing shows below the chips. The counter reads, for example, (2/10) when two of
            // ten users are picked.
            if (targetType == "users") {
                val us = targets?.users
                if (us != null) {
                    Text("选择用户(${userIds.size}/${us.size})", color = Muted, style = MaterialTheme.typography.bodySmall)
                    UserPicker(us, userIds)
                }
            }
            // Groups follow the same pattern as users, backed by groupIds.
            if (targetType == "groups") {
                val gs = targets?.groups
                if (gs != null) {
                    Text("选择分组(${groupIds.size}/${gs.size})", color = Muted, style = MaterialTheme.typography.bodySmall)
                    GroupPicker(gs, groupIds)
                }
            }

            // 选项
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // This flag is sent to vm.save as a Boolean, while the loaded form stores it as a
                // number.
                Checkbox(checked = allowMultiple, onCheckedChange = { allowMultiple = it })
                Text("允许重复提交", color = Ink)
            }

            // 保存错误提示
            saveError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

            // 保存
            Button(
                onClick = {
                            if (title.isBlank()) { saveError = "请填写标题"; return@Button }
                            if (fields.isEmpty()) { saveError = "请至少加一个字段"; return@Button }
                            if (targetType == "users" && userIds.isEmpty()) { saveError = "请选择填表用户"; return@Button }
                            if (targetType == "groups" && groupIds.isEmpty()) { saveError = "请选择填表分组"; return@Button }
                            saveError = null
                            val fjson = Json.encodeToString(
                                ListSerializer(FormField.serializer()), fields.toList(),
                            )
                            vm.save(
                                isNew,
                                id ?: 0L,
                                title,
                                description,
                                fjson,
                                targetType,
                                userIds.joinToString(",", "[", "]"),
                                groupIds.joinToString(",", "[", "]"),
                                allowMultiple,
                            ) { onBack() }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !saving,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Coral),
            ) {
                // While saving, a spinner replaces the label and the button is disabled, so a
                // second tap cannot start another save.
                if (saving) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
                else Text("保存草稿", color = Color.White)
            }
            // The trailing space leaves room below the button when the column is scrolled to the
            // end.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Edits one top-level field in a card. It covers the label, the required flag for input types, the
 * option lines for choice types, and, for condition blocks, a trigger field, a trigger value and a
 * list of child fields. Each change is passed up through onChange as a copy.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FieldEditCard(
    field: FormField,
    allFields: List<FormField>,
    onDelete: () -> Unit,
    // Each edit hands back a changed copy: FormField's vars are not snapshot state, so an edit
    // made in place would not show.
    onChange: (FormField) -> Unit,
) {
    // A type string not listed here is shown as is, so an unfamiliar field still gets a tag.
    val typeLabel = when (field.type) { "text" -> "文本"; "textarea" -> "多行"; "number" -> "数字"; "radio" -> "单选"; "checkbox" -> "多选"; "select" -> "下拉"; "file" -> "附件"; "note" -> "说明"; "condition" -> "条件块"; else -> field.type }
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = SurfaceCard)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("[$typeLabel]", color = Coral, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onDelete) { Text("x") }
            }
            OutlinedTextField(
                value = field.label, onValueChange = { onChange(field.copy(label = it)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (field.type == "condition") "块标题" else "标题") },
                singleLine = true,
            )
            // Note, file and condition fields get no required checkbox, so their required value
            // stays whatever it already was.
            if (field.type != "note" && field.type != "file" && field.type != "condition") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = field.required, onCheckedChange = { onChange(field.copy(required = it)) })
                    Text("必填", color = Ink)
                }
            }
            // Options are edited one per line, and blank lines are dropped. For example, "A\n\nB"
            // is stored as ["A", "B"]. The field keeps the text as typed, so a new line stays.
            if (field.type == "radio" || field.type == "checkbox" || field.type == "select") {
                Text("选项(每行一个)", color = Muted, style = MaterialTheme.typography.bodySmall)
                // remember is positional, so the text is rebuilt from field.options whenever the
                // key at this position changes, as after deleting an earlier field. While the key
                // stays the same, the text keeps exactly what was typed.
                var optionsText by remember(field.key) { mutableStateOf(field.options.joinToString("\n")) }
                OutlinedTextField(
                    value = optionsText,
                    onValueChange = { optionsText = it; onChange(field.copy(options = it.split("\n").filter { l -> l.isNotBlank() })) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
            }
            if (field.type == "condition") {
                Text("当某字段等于指定值时,显示下面的子字段", color = Muted, style = MaterialTheme.typography.bodySmall)
                // 触发字段选择器
                var expanded by remember { mutableStateOf(false) }
                // Only non-condition fields other than this one can act as the trigger, so a block
                // cannot point at itself or at another block.
                val others = allFields.filter { it.type != "condition" && it.key != field.key }
                // The box shows the trigger's label, or its key when the label is empty. A trigger
                // that is not among the others, such as the empty string a new block starts with,
                // shows 请选择.
                val current = others.firstOrNull { it.key == field.triggerField }?.let { it.label.ifEmpty { it.key } } ?: "请选择"
                Box(modifier = Modifier.fillMaxWidth()) {
                    OutlinedTextField(
                        value = current, onValueChange = {},
                        modifier = Modifier.fillMaxWidth(),
                        readOnly = true,
                        label = { Text("触发字段") },
                        trailingIcon = { Text("▾") },
                    )
                    // The text field would take the tap itself, so a box laid over it opens the menu.
                    Box(Modifier.matchParentSize().clickable { expanded = true })
                    // Choosing an item stores the field's key rather than its label, so renaming
                    // the trigger field later keeps the link.
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        others.forEach { o ->
                            DropdownMenuItem(
                                text = { Text(o.label.ifEmpty { o.key }) },
                                onClick = { onChange(field.copy(triggerField = o.key)); expanded = false },
                            )
                        }
                    }
                }
                // A null trigger value shows as empty, and typing stores the text exactly as
                // entered.
                OutlinedTextField(
                    value = field.triggerValue ?: "", onValueChange = { onChange(field.copy(triggerValue = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("触发值") },
                    singleLine = true,
                )
                // children 子字段列表
                if (field.children.isNotEmpty()) {
                    Text("子字段", color = Muted, style = MaterialTheme.typography.bodySmall)
                    // Child edits work like top-level ones: the children list is copied, changed
                    // at index ci, and the whole block is passed up through onChange.
                    field.children.forEachIndexed { ci, cf ->
                        Card(modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp), colors = CardDefaults.cardColors(containerColor = Canvas)) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Child cards show the raw type string rather than the display
                                    // label used for top-level fields.
                                    Text("[${cf.type}]", color = Coral, style = MaterialTheme.typography.labelSmall)
                                    Spacer(Modifier.weight(1f))
                                    IconButton(onClick = { onChange(field.copy(children = field.children.toMutableList().apply { removeAt(ci) })) }) { Text("x") }
                                }
                                OutlinedTextField(value = cf.label, onValueChange = { onChange(field.copy(children = field.children.toMutableList().apply { set(ci, cf.copy(label = it)) })) }, modifier = Modifier.fillMaxWidth(), label = { Text("标题") }, singleLine = true)
                            }
                        }
                    }
                }
                // 加子字段
                FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp), maxItemsInEachRow = 3) {
                    // Children can only be of these five types. Each new child gets a key made
                    // from "c_" and the current time in milliseconds, and it starts as not
                    // required.
                    listOf("text" to "文本", "textarea" to "多行", "number" to "数字", "radio" to "单选", "file" to "附件").forEach { (t, l) ->
                        AssistChip(onClick = {
                            onChange(field.copy(children = field.children + FormField(key = "c_${System.currentTimeMillis()}", label = "子$l", type = t, required = false)))
                        }, label = { Text("+ $l") })
                    }
                }
            }
        }
    }
}

/**
 * Lists users with a checkbox each and adds or removes the user's id in the shared list. The fixed
 * 180 dp height gives the lazy list a bounded size inside the screen's vertical scroll, which
 * Compose needs when scrolling is nested in the same direction.
 */
@Composable
private fun UserPicker(us: List<FormTarget>, selected: MutableList<Long>) {
    LazyColumn(modifier = Modifier.height(180.dp)) {
        // Rows are keyed by user id, so each row's state follows its user when the list changes.
        items(count = us.size, key = { us[it].id }) { i ->
            val u = us[i]
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = selected.contains(u.id), onCheckedChange = {
                    if (it) selected.add(u.id) else selected.remove(u.id)
                })
                Text(u.name, color = Ink)
            }
        }
    }
}

/**
 * Works like UserPicker but composes every group row directly, with no lazy list or fixed height,
 * so all groups scroll with the rest of the screen.
 */
@Composable
private fun GroupPicker(gs: List<FormTarget>, selected: MutableList<Long>) {
    gs.forEach { g ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = selected.contains(g.id), onCheckedChange = {
                if (it) selected.add(g.id) else selected.remove(g.id)
            })
            Text(g.name, color = Ink)
        }
    }
}

/**
 * Splits on commas, trims each part and drops any part that is not a valid Long. For example, "3,
 * 7,,x" gives [3, 7], and a null or blank string gives an empty list.
 */
private fun parseIds(s: String?): List<Long> =
    if (s.isNullOrBlank()) emptyList() else s.split(",").mapNotNull { it.trim().toLongOrNull() }
