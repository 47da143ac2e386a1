package cn.jalmeria.hbstart.ui.expense

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.error
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private typealias Singletons = ComposableSingletonsExpenseSubmitScreenKt

private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()
private fun JsonObject.list(key: String) = runCatching { this[key]?.jsonArray?.map { it.jsonObject } }.getOrNull().orEmpty()

/**
 * The first required field of the schema that is still empty, or null when all are filled. An
 * items field needs at least one named item.
 */
internal fun missingRequiredField(
    fields: List<JsonObject>,
    values: Map<String, String>,
    files: Map<String, List<Pair<Uri, String>>>,
    items: Map<String, List<Map<String, String>>>,
): String? = fields.firstOrNull { f ->
    val key = f.str("key")
    f["required"]?.jsonPrimitive?.booleanOrNull == true && when (f.str("type")) {
        "file" -> files[key].isNullOrEmpty()
        "items" -> items[key].orEmpty().none { it["name"].orEmpty().isNotBlank() }
        else -> values[key].isNullOrBlank()
    }
}?.let { it.str("label").ifEmpty { it.str("key") } }

/** Items go out as one text field holding a JSON array of {name, qty, price}. */
internal fun itemsJson(rows: List<Map<String, String>>): String =
    JsonArray(rows.filter { it["name"].orEmpty().isNotBlank() }.map { row ->
        JsonObject(row.mapValues { JsonPrimitive(it.value) })
    }).toString()

/**
 * 提交报销：按类别拉取表单结构（字段、物项、附件），填写后以 multipart 提交；
 * 失败信息以「提交失败」弹窗显示。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ExpenseSubmitScreen(model: ExpenseViewModel, category: String, onDone: () -> Unit) {
    val context = LocalContext.current
    val session by model.session.collectAsState()
    val submitting by model.submitting.collectAsState()
    val assignees by model.assignees.collectAsState()
    val toast = model.toast.collectAsState()
    var schema by remember(category) { mutableStateOf<JsonObject?>(null) }
    var loadError by remember(category) { mutableStateOf<String?>(null) }
    val values = remember(category) { mutableStateMapOf<String, String>() }
    val files = remember(category) { mutableStateMapOf<String, List<Pair<Uri, String>>>() }
    val items = remember(category) { mutableStateMapOf<String, List<SnapshotStateMap<String, String>>>() }
    val errMsg = remember { mutableStateOf("") }
    val showErr = remember { mutableStateOf(false) }

    LaunchedEffect(category, session.token) {
        if (session.token.isEmpty()) return@LaunchedEffect
        try {
            schema = expenseSchemaElement(session.token, category)?.jsonObject
        } catch (e: ApiClient.ApiException) {
            loadError = e.error.message ?: e.message
        } catch (e: Exception) {
            loadError = "加载失败"
        }
        model.loadAssignees()
    }
    LaunchedEffect(toast.value) { handleSubmitToast(toast, model, errMsg, showErr) }

    val fields = schema?.list("fields").orEmpty()
    Scaffold(
        containerColor = canvas,
        topBar = {
            TopAppBar(
                title = { Text(schema?.str("label") ?: "提交报销", color = ink, style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { IconButton(onClick = onDone, content = Singletons.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = canvas),
            )
        },
    ) { padding ->
        if (schema == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (loadError != null) Text(loadError!!, color = muted) else CircularProgressIndicator(color = coral)
            }
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            fields.forEach { f ->
                val key = f.str("key")
                val label = f.str("label") + if (f["required"]?.jsonPrimitive?.booleanOrNull == true) " *" else ""
                when (f.str("type")) {
                    "select" -> {
                        Text(label, color = ink, style = MaterialTheme.typography.labelLarge)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            f.list("options").forEach { o ->
                                FilterChip(selected = values[key] == o.str("value"), onClick = { values[key] = o.str("value") },
                                    label = { Text(o.str("label")) })
                            }
                        }
                        // Self-drive one way means self-drive both ways.
                        if (values[key] == "self_drive") {
                            Surface(shape = RoundedCornerShape(8.dp), color = error.copy(alpha = 0.08f)) { Singletons.selfDriveWarning() }
                        }
                    }
                    "assignee" -> {
                        Text(label, color = ink, style = MaterialTheme.typography.labelLarge)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            assignees.forEach { a ->
                                FilterChip(selected = values[key] == a.id.toString(), onClick = { values[key] = a.id.toString() },
                                    label = { Text(a.name) })
                            }
                        }
                    }
                    "student_id" -> OutlinedTextField(values[key].orEmpty(), { values[key] = it }, Modifier.fillMaxWidth(),
                        label = Singletons.studentIdFieldLabel, singleLine = true)
                    "file" -> FileField(label, files[key].orEmpty(), onAdd = { files[key] = files[key].orEmpty() + it },
                        onRemove = { i -> files[key] = files[key].orEmpty().filterIndexed { j, _ -> j != i } })
                    "items" -> ItemsField(label, items[key].orEmpty(), onChange = { items[key] = it })
                    else -> OutlinedTextField(values[key].orEmpty(), { values[key] = it }, Modifier.fillMaxWidth(),
                        label = { Text(label) }, minLines = if (f.str("type") == "textarea") 3 else 1)
                }
            }
            Button(
                onClick = {
                    val missing = missingRequiredField(fields, values, files, items)
                    if (missing != null) { errMsg.value = "「$missing」为必填项"; showErr.value = true; return@Button }
                    val sent = values.toMap() + items.mapValues { itemsJson(it.value) }
                    model.create(category, sent, files.toMap(), context, onDone)
                },
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = coral),
            ) {
                if (submitting) CircularProgressIndicator(Modifier.size(20.dp), color = canvas)
                else Singletons.submitButtonLabel(this)
            }
        }
    }

    if (showErr.value) {
        AlertDialog(
            onDismissRequest = { showErr.value = false },
            title = Singletons.submitFailedTitle,
            text = { Text(errMsg.value, color = body) },
            confirmButton = { TextButton(onClick = { showErr.value = false }, content = Singletons.confirmButtonLabel) },
        )
    }
}

/** 附件字段：可多选，已选文件可逐个删除。 */
@Composable
private fun FileField(label: String, picked: List<Pair<Uri, String>>, onAdd: (List<Pair<Uri, String>>) -> Unit, onRemove: (Int) -> Unit) {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) onAdd(uris.map { it to context.resolveExpenseUploadName(it) })
    }
    OutlinedButton(onClick = { launcher.launch("*/*") }, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Outlined.AttachFile, null, Modifier.size(18.dp), tint = coral)
        Text(if (picked.isEmpty()) label else "$label (${picked.size})", Modifier.padding(start = 6.dp))
    }
    picked.forEachIndexed { i, (_, name) ->
        Row(Modifier.fillMaxWidth().padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(name, Modifier.weight(1f), color = body, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { onRemove(i) }, content = Singletons.deleteButtonLabel)
        }
    }
}

/** 物项：名称、数量（−/+）、单价，可添加与删除。 */
@Composable
private fun ItemsField(label: String, rows: List<SnapshotStateMap<String, String>>, onChange: (List<SnapshotStateMap<String, String>>) -> Unit) {
    Text(label, color = ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    rows.forEachIndexed { i, row ->
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = surfaceCard) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(row["name"].orEmpty(), { row["name"] = it }, Modifier.weight(1f),
                        label = { Text("名称") }, singleLine = true)
                    IconButton(onClick = { onChange(rows.filterIndexed { j, _ -> j != i }) }, content = Singletons.deleteItemIcon)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    val qty = row["qty"]?.toIntOrNull() ?: 1
                    IconButton(onClick = { row["qty"] = (qty - 1).coerceAtLeast(1).toString() }, content = Singletons.decreaseQuantityLabel)
                    Text("$qty", color = ink)
                    IconButton(onClick = { row["qty"] = (qty + 1).toString() }, content = Singletons.increaseQuantityLabel)
                    OutlinedTextField(row["price"].orEmpty(), { row["price"] = it }, Modifier.weight(1f),
                        label = { Text("单价 ¥") }, singleLine = true)
                }
            }
        }
    }
    val add = { onChange(rows + mutableStateMapOf("name" to "", "qty" to "1", "price" to "")) }
    OutlinedButton(onClick = add, modifier = Modifier.fillMaxWidth(),
        content = if (rows.isEmpty()) Singletons.addFirstItemLabel else Singletons.addItemLabel)
}
