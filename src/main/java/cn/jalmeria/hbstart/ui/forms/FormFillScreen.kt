/*
 * Shows a form from the view model's detail and keeps the user's input in two snapshot maps keyed
 * by field key: typed and chosen answers in one, picked files as (Uri, display name) pairs in the
 * other. On each recomposition, visibleFields flattens the field tree, opening a condition block's
 * children only while its trigger answer matches, and FieldEditor draws one editor per visible
 * field that writes straight into the maps. On submit, the visible list is worked out again from
 * the current answers, validateVisible stops at the first empty required field, and otherwise
 * submitAnswers runs in a coroutine with a callback that sets the error text. buildAnswersJson
 * turns the visible non-file, non-note answers into one JSON object.
 */
package cn.jalmeria.hbstart.ui.forms

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.expense.resolveExpenseUploadName
import cn.jalmeria.hbstart.data.FormField
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads the form from vm.detail without asking for it here; formId is only passed on to
 * submitAnswers.
 */
@Composable
fun FormFillScreen(vm: FormViewModel, formId: Long, onBack: () -> Unit) {
    val detail by vm.detail.collectAsState()
    val submitting by vm.submitting.collectAsState()
    vm.toast.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Holds a String for text, textarea, number, select and radio fields, and a List of option
    // strings for checkbox fields; a field has no entry until it is first edited.
    val answers = remember { mutableStateMapOf<String, Any>() }
    val attachments = remember { mutableStateMapOf<String, List<Pair<Uri, String>>>() } // key → [(uri, name)]
    var err by remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(detail?.title ?: "加载中", color = ink, maxLines = 1, style = MaterialTheme.typography.titleMedium) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = ink) } },
        )
    }, containerColor = canvas) { inner ->
        val form = detail
        // Until detail arrives, only a spinner is drawn, and the early return from the Scaffold
        // content keeps the code below from running with a null form.
        if (form == null) {
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = coral)
            }
            return@Scaffold
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A null or empty description draws no text at all.
            if (!form.description.isNullOrEmpty()) {
                Text(form.description, color = muted, style = MaterialTheme.typography.bodyMedium)
            }
            // Only the visible fields get an editor, so a condition block shows its children while
            // its trigger matches, the same fields that the check and the answers use.
            visibleFields(form.fields, answers).forEach { f -> FieldEditor(f, answers, attachments) }
            // Shows either the required-field message set below or any error text that
            // submitAnswers passes back through its callback.
            if (err != null) Text(err!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = {
                    val visible = visibleFields(form.fields, answers)
                    val missing = validateVisible(visible, answers, attachments)
                    if (missing != null) err = "「${missing}」为必填项"
                    else {
                        // Clears an earlier message before the submit starts, so a stale error
                        // doesn't stay under a request that succeeds.
                        err = null
                        // rememberCoroutineScope is cancelled when this screen leaves composition,
                        // which also cancels a submit still in flight.
                        scope.launch {
                            submitAnswers(visible, answers, attachments, vm, formId, ctx, onBack) { err = it }
                        }
                    }
                },
                enabled = !submitting,
                colors = ButtonDefaults.buttonColors(containerColor = coral),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                // The button is disabled while submitting is true, so the spinner stands in for
                // the label and a second tap can't start another submit.
                if (submitting) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                else Text("提交", color = Color.White)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun FieldEditor(
    f: FormField,
    answers: SnapshotStateMap<String, Any>,
    attachments: SnapshotStateMap<String, List<Pair<Uri, String>>>,
) {
    // Null until the field has been edited, so each editor falls back to an empty string, no
    // selection or an empty list.
    val v = answers[f.key]
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(f.label, color = ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium)
            if (f.required) Text(" *", color = coral)
        }
        Spacer(Modifier.height(6.dp))
        // A type with no branch here still shows its label row, but it gets no editor.
        when (f.type) {
            "text" -> OutlinedTextField(
                value = (v as? String).orEmpty(), onValueChange = { answers[f.key] = it },
                placeholder = { Text(f.placeholder.orEmpty(), color = muted) },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            "textarea" -> OutlinedTextField(
                value = (v as? String).orEmpty(), onValueChange = { answers[f.key] = it },
                placeholder = { Text(f.placeholder.orEmpty(), color = muted) },
                singleLine = false, minLines = 3, modifier = Modifier.fillMaxWidth(),
            )
            "number" -> OutlinedTextField(
                value = (v as? String).orEmpty(), onValueChange = { t -> answers[f.key] = t.filter { it.isDigit() || it == '.' } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
            "select", "radio" -> Column {
                // Select and radio look the same, as a single-choice list that stores the chosen
                // option string; once chosen, an option can be changed but not cleared.
                f.options.forEach { o ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        RadioButton(selected = v == o, onClick = { answers[f.key] = o })
                        Spacer(Modifier.size(8.dp))
                        Text(o, color = ink)
                    }
                }
            }
            "checkbox" -> {
                // Only used to draw the tick marks; the change handler below reads the map again
                // so that it starts from the newest list.
                val sel = (v as? List<*>) ?: emptyList<Any?>()
                Column {
                    f.options.forEach { o ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                            // Writes a new list instead of changing the old one in place, so the
                            // snapshot map sees a new value and redraws. With ["A"], ticking B
                            // gives ["A","B"], and then unticking A gives ["B"]. Unticking every
                            // option leaves an empty list, which validateVisible counts as blank.
                            Checkbox(checked = o in sel, onCheckedChange = { c ->
                                val cur = (answers[f.key] as? List<*>)?.map { it.toString() }?.toMutableList() ?: mutableListOf()
                                if (c) cur.add(o) else cur.remove(o)
                                answers[f.key] = cur
                            })
                            Spacer(Modifier.size(8.dp))
                            Text(o, color = ink)
                        }
                    }
                }
            }
            "file" -> FilePicker(f, attachments)
            "condition" -> {} // condition 字段本身不显示
            "note" -> Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = surfaceCard)) {
                Text(f.label, modifier = Modifier.padding(12.dp), color = muted, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun FilePicker(f: FormField, attachments: SnapshotStateMap<String, List<Pair<Uri, String>>>) {
    // A read taken when this composes; the picker result below reads the map again, so two picks
    // in a row both add their files.
    val cur = attachments[f.key].orEmpty()
    val ctx = LocalContext.current
    // GetMultipleContents hands back an empty list when the picker is cancelled, and the check
    // leaves the attachments unchanged then. New picks are added after the ones already chosen,
    // and the same file picked twice makes two entries.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        // The picked file's display name, not the Uri's last segment (a document id such as "msf:12").
        if (uris.isNotEmpty()) attachments[f.key] = attachments[f.key].orEmpty() + uris.map { it to ctx.resolveExpenseUploadName(it) }
    }
    Column {
        Button(onClick = { launcher.launch("*/*") }, colors = ButtonDefaults.outlinedButtonColors()) {
            Icon(Icons.Outlined.AttachFile, null, Modifier.size(18.dp))
            Spacer(Modifier.size(8.dp))
            Text(if (cur.isEmpty()) "选择文件" else "已选 ${cur.size} 个,点击追加")
        }
        cur.forEachIndexed { idx, (_, name) ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
                Text(name, color = ink, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // Removes by position from a copy of cur, so with two entries of the same file
                // only the tapped one goes.
                IconButton(onClick = { attachments[f.key] = cur.toMutableList().also { it.removeAt(idx) } }) {
                    Icon(Icons.Default.Close, null, tint = muted, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}

/** 可见字段(condition 子字段在触发值匹配时展开),其余字段直接展平。 */
private fun visibleFields(fields: List<FormField>, answers: Map<String, Any>): List<FormField> {
    // Condition fields are never added to the output; only real fields and their opened children
    // are, in the order they are declared.
    val out = mutableListOf<FormField>()
    // Recursive, so a condition placed inside another condition's children opens only when both
    // triggers match.
    fun walk(list: List<FormField>) {
        list.forEach { f ->
            if (f.type == "condition") {
                // triggerField answer 可能是 List(checkbox) 或 String(其他)
                val raw = answers[f.triggerField]
                val selected = when (raw) {
                    is List<*> -> raw.map { it.toString() }.sorted().joinToString(",")
                    // A trigger field that has not been answered yet has no entry, and it is
                    // compared as "".
                    null -> ""
                    else -> raw.toString()
                }
                // A checkbox trigger is compared as its ticked options and the triggerValue's
                // ","-separated items, both sorted, so ticking "B" then "A" matches "A,B".
                val expected = if (raw is List<*>) f.triggerValue.orEmpty().split(",").sorted().joinToString(",") else f.triggerValue
                // The children are placed where the condition stands, so they show right after the
                // fields that come before it.
                if (selected == expected) walk(f.children)
            } else out.add(f)
        }
    }
    walk(fields)
    return out
}

/**
 * Goes through the fields in visible order and returns the label of the first required field that
 * has no answer, or null once every required field is filled; hidden children are never checked.
 */
private fun validateVisible(visible: List<FormField>, answers: Map<String, Any>, atts: Map<String, List<Pair<Uri, String>>>): String? {
    for (f in visible) {
        if (!f.required) continue
        if (f.type == "note") continue
        // A file field is judged only by its attachments, since answers never holds an entry for
        // it.
        if (f.type == "file") {
            if (atts[f.key].isNullOrEmpty()) return f.label
            continue
        }
        val v = answers[f.key]
        // Only a missing entry, "" or an empty list count as blank, so an answer of spaces alone
        // passes.
        val blank = v == null || v == "" || (v is List<*> && v.isEmpty())
        if (blank) return f.label
    }
    return null
}

/**
 * linkedMapOf keeps the output in visible-field order. A field without an entry is left out rather
 * than sent as null. A text answer "Li" and a checkbox answer [A, B] come out as
 * {"name":"Li","tags":["A","B"]}, and number answers are sent as strings, such as "12.5".
 */
internal fun buildAnswersJson(visible: List<FormField>, answers: Map<String, Any>): String {
    val m = linkedMapOf<String, JsonElement>()
    visible.forEach { f ->
        if (f.type == "file" || f.type == "note") return@forEach
        val v = answers[f.key] ?: return@forEach
        m[f.key] = when (v) {
            is List<*> -> JsonArray(v.map { JsonPrimitive(it.toString()) })
            else -> JsonPrimitive(v.toString())
        }
    }
    // Encoding a Map<String, JsonElement> gives one JSON object whose values are the arrays and
    // string primitives built above.
    return Json.encodeToString(m)
}
