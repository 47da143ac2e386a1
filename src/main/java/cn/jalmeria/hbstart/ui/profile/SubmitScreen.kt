/*
 * Shows a form for submitting an entry for inclusion: the user picks a type, enters a required
 * title, an optional link and note, and may attach one file through the system content picker.
 * Every input lives in remembered Compose state. The submit button checks the title, then launches
 * a coroutine that reads the session token, sends everything through Api.submit and calls onBack
 * on success. Failures are written to the error state shown above the button, and the sending flag
 * disables the button and swaps its label for a spinner until the request ends.
 */
package cn.jalmeria.hbstart.ui.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AttachFile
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
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.HBApp
import cn.jalmeria.hbstart.data.Api
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.ui.expense.resolveExpenseUploadName
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 投稿类型：值随 type 字段提交。 */
private val SUBMIT_TYPES = listOf("article" to "文章", "pdf" to "PDF", "video" to "视频", "link" to "链接")

/** 提交收录：类型、标题、链接、备注，可附一个文件。 */
@Composable
fun SubmitScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on the first entry's value, "article", so a type is always selected and the type
    // field is never empty.
    var type by remember { mutableStateOf(SUBMIT_TYPES.first().first) }
    var title by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // The picked content Uri paired with the display name from resolveExpenseUploadName; null
    // means no file, and picking again replaces the earlier choice.
    var file by remember { mutableStateOf<Pair<Uri, String>?>(null) }
    // True while a request is running; it disables the button, so a second tap cannot start a
    // duplicate submission.
    var sending by remember { mutableStateOf(false) }
    // Holds the message shown above the button; it is cleared at the start of each attempt, so a
    // stale message never outlives a retry.
    var error by remember { mutableStateOf<String?>(null) }
    // A cancelled picker returns a null uri, which leaves any earlier choice in place.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) file = uri to context.resolveExpenseUploadName(uri)
    }
    Scaffold(
        containerColor = canvas,
        topBar = {
            TopAppBar(
                title = { Text("提交收录", color = ink, style = MaterialTheme.typography.titleMedium) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = coral) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = canvas),
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip compares its value with type, so exactly one chip shows as selected
                // and tapping one switches the value sent later.
                SUBMIT_TYPES.forEach { (value, label) ->
                    FilterChip(selected = type == value, onClick = { type = value }, label = { Text(label) })
                }
            }
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("标题 *") }, singleLine = true)
            OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("链接(可选)") }, singleLine = true)
            OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("备注(可选)") }, minLines = 3)
            OutlinedButton(onClick = { picker.launch("*/*") }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.AttachFile, null, Modifier.size(18.dp), tint = coral)
                // After a pick, the button shows the file's resolved name in place of the prompt.
                Text(file?.second ?: "选择文件(可选)", Modifier.padding(start = 6.dp))
            }
            // Rendered only when error is non-null, so no empty space is left when there is no
            // message.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Button(
                onClick = {
                    if (title.isBlank()) { error = "请填写标题"; return@Button }
                    error = null
                    sending = true
                    scope.launch {
                        // The title, link and note are trimmed before sending, so whitespace-only
                        // link and note values go out as empty strings.
                        try {
                            // first() takes the current session once and then stops collecting, so
                            // later session changes do not affect this request.
                            val token = HBApp.get().container.sessionStore.session.first().token
                            // With no file attached, the Uri is null and the name is an empty
                            // string; the context is passed along for reading the Uri's content.
                            Api.submit(token, type, title.trim(), url.trim(), note.trim(), file?.first, file?.second ?: "", context)
                            // Runs only when submit returns without throwing; leaving the screen
                            // is the only success signal.
                            onBack()
                        } catch (e: ApiClient.ApiException) {
                            // Prefers the message in the server's error body and falls back to the
                            // exception's own message.
                            error = e.error.message ?: e.message
                        } catch (e: Exception) {
                            // Any other failure, such as a network error, gets one generic
                            // message, and the user stays on the screen with their input intact.
                            error = "提交失败,请检查网络"
                        } finally {
                            // Runs on every path, so the button is re-enabled whether the call
                            // succeeds, fails or throws.
                            sending = false
                        }
                    }
                },
                enabled = !sending,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = coral),
            ) {
                // The spinner is the same size as the text height, so swapping content does not
                // change the button's fixed 50dp height.
                if (sending) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White)
                else Text("提交", color = Color.White)
            }
        }
    }
}
