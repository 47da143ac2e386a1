/*
 * Shows a chat screen with an AI assistant. It collects the view model's message, loading, error
 * and pending-image flows. The text being typed and the image open for zooming are kept as local
 * state. With no messages, a welcome panel of starter prompts fills the space; otherwise the
 * conversation list does. A composer sits below in both cases. Picked images go to vm.attach,
 * removals go to vm.removePending, and a send passes the current text to vm.send and then clears
 * it. Tapping a starter prompt or an image only changes local state.
 */
package cn.jalmeria.hbstart.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.components.ZoomableImageDialog
import cn.jalmeria.hbstart.ui.motion.motionClickable
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.error
import cn.jalmeria.hbstart.ui.theme.hairline
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.mutedSoft
import cn.jalmeria.hbstart.ui.theme.surfaceSoft
import coil.compose.AsyncImage

/**
 * Shown in this order on the welcome panel. Tapping one copies its text into the input field
 * through ChatWelcome's onPick, so the user can edit it before sending; it is not sent by itself.
 */
private val STARTER_PROMPTS = listOf(
    "帮我梳理一个研究问题",
    "把一个复杂概念讲清楚",
    "总结实验室门户中的内容",
    "整理一份实验计划",
)

/**
 * Owns only two pieces of UI state: the draft text and the URL of a zoomed image. Messages,
 * loading, errors and pending attachments are read from vm, and every change to them goes back
 * through vm calls.
 */
@Composable
fun ChatScreen(
    vm: ChatViewModel,
    onBack: () -> Unit,
) {
    // Each collectAsState subscription recomposes the screen whenever its flow emits, so the
    // title, buttons and lists follow the view model without any manual refresh.
    val msgs by vm.msgs.collectAsState()
    val loading by vm.loading.collectAsState()
    val errText by vm.error.collectAsState()
    val pending by vm.pending.collectAsState()
    val ctx = LocalContext.current

    // Held with remember rather than in the view model, so the draft survives recomposition but is
    // lost if the composition is recreated, for example on rotation, where rememberSaveable would
    // be needed.
    var input by remember { mutableStateOf("") }
    // Non-null only while an image is being viewed; the dialog at the end of this function is
    // shown exactly when this holds a URL.
    var zoomUrl by remember { mutableStateOf<String?>(null) }

    // Sending waits until every attached image has finished uploading without error
    val allReady = pending.none { it.uploading || it.error != null }
    // Needs no request in flight, all images ready, and either some non-blank text or at least one
    // image with a displayUrl. Example: input "   " plus one finished image gives true; input "hi"
    // plus one image still uploading gives false; blank input with no images gives false.
    val canSend = !loading && allReady && (input.isNotBlank() || pending.any { it.displayUrl != null })

    // The maximum passed to the contract limits how many items the system picker lets the user
    // select in one session. It does not subtract images that are already pending. An empty
    // result, such as when the picker is cancelled, is ignored rather than passed to vm.attach.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(ChatViewModel.MAX_IMAGES),
    ) { uris ->
        if (uris.isNotEmpty()) vm.attach(ctx, uris)
    }

    // contentWindowInsets is zeroed, so the scaffold's padding covers only the top bar. The
    // composer applies keyboard and navigation bar insets itself, which keeps it above the
    // keyboard without double padding.
    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        Column {
                            Text(
                                "Jalmeria AI",
                                style = MaterialTheme.typography.titleMedium,
                                color = ink,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The subtitle and its colour switch while loading is true, so the top
                            // bar shows that a reply is still being produced.
                            Text(
                                if (loading) "正在回复" else "AI 助手",
                                style = MaterialTheme.typography.labelSmall,
                                color = if (loading) coral else mutedSoft,
                            )
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        if (msgs.isNotEmpty()) {
                            // Only offered once there are messages, and disabled while loading, so
                            // the conversation cannot be cleared in the middle of a reply.
                            IconButton(onClick = vm::clear, enabled = !loading) {
                                Icon(
                                    Icons.Outlined.AddComment,
                                    contentDescription = "新对话",
                                    tint = if (loading) mutedSoft else ink,
                                )
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = canvas),
                )
                HorizontalDivider(color = hairline)
            }
        },
        containerColor = canvas,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // With no messages, the welcome panel is placed in a LazyColumn so it can scroll when
            // the keyboard or a small screen leaves too little height. weight(1f) gives it the
            // remaining space and keeps the composer at the bottom.
            if (msgs.isEmpty()) {
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 18.dp),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    item { ChatWelcome(onPick = { input = it }) }
                }
            } else {
                // loading doubles as the streaming flag for the conversation. Tapping an image
                // sets zoomUrl, which opens the zoom dialog below.
                ChatConversation(
                    messages = msgs,
                    isStreaming = loading,
                    onImageClick = { zoomUrl = it },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                )
            }

            // Draws the same composer under both the welcome panel and the conversation. All
            // composer state is passed in, and every action is routed back out through these
            // callbacks.
            ChatComposer(
                input = input,
                onInputChange = { input = it },
                pending = pending,
                loading = loading,
                canSend = canSend,
                errText = errText,
                onPick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onRemove = vm::removePending,
                onSend = {
                    if (canSend) {
                        // canSend is checked again inside the callback, so a call that arrives
                        // while sending is not allowed does nothing. The text is handed to vm.send
                        // before the field is cleared.
                        vm.send(input)
                        input = ""
                    }
                },
            )
        }
    }

    // Composed after the Scaffold so it appears above the screen; dismissing it resets zoomUrl to
    // null, which removes it on the next recomposition.
    zoomUrl?.let { url ->
        ZoomableImageDialog(url = url) { zoomUrl = null }
    }
}

/**
 * Stateless panel shown before the first message. Its only output is onPick, which receives the
 * text of the tapped starter prompt.
 */
@Composable
private fun ChatWelcome(onPick: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 38.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            modifier = Modifier.size(52.dp),
            shape = CircleShape,
            color = ink,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Outlined.AutoAwesome,
                    contentDescription = null,
                    tint = canvas,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "有什么可以帮忙的？",
            style = MaterialTheme.typography.headlineMedium,
            color = ink,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(7.dp))
        Text(
            "可以提问、整理思路，也可以附上图片一起分析",
            style = MaterialTheme.typography.bodyMedium,
            color = muted,
        )
        Spacer(Modifier.height(30.dp))

        Column(
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each prompt becomes a full-width outlined row. The whole row is the tap target and
            // reports its own prompt string, and the trailing plus sign is decoration only.
            STARTER_PROMPTS.forEach { prompt ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .motionClickable { onPick(prompt) },
                    shape = RoundedCornerShape(16.dp),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, hairline),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            prompt,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            color = body,
                        )
                        Text(
                            "＋",
                            style = MaterialTheme.typography.titleMedium,
                            color = mutedSoft,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Keeps no state of its own. Visibility of the image strip and error banner, button enablement and
 * the spinner all come from the parameters, so the caller decides every rule about when sending or
 * picking is allowed.
 */
@Composable
private fun ChatComposer(
    input: String,
    onInputChange: (String) -> Unit,
    pending: List<PendingImage>,
    loading: Boolean,
    canSend: Boolean,
    errText: String?,
    onPick: () -> Unit,
    onRemove: (PendingImage) -> Unit,
    onSend: () -> Unit,
) {
    // Keyboard padding is applied before navigation bar padding. Inset padding modifiers consume
    // what they apply, so the bottom inset is not counted twice when the keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .navigationBarsPadding()
            .padding(start = 12.dp, end = 12.dp, top = 6.dp, bottom = 7.dp),
    ) {
        // The strip and the spacer under it appear only when at least one image is pending, so an
        // empty list takes no height.
        if (pending.isNotEmpty()) {
            PendingImageStrip(pending = pending, onRemove = onRemove)
            Spacer(Modifier.height(8.dp))
        }
        // A null, empty or whitespace-only error shows no banner. Any other text is shown in full
        // on a lightly tinted background.
        if (!errText.isNullOrBlank()) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                shape = RoundedCornerShape(12.dp),
                color = error.copy(alpha = 0.08f),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.ErrorOutline,
                        contentDescription = null,
                        tint = error,
                        modifier = Modifier.size(17.dp),
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(errText, style = MaterialTheme.typography.bodySmall, color = error)
                }
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(27.dp),
            color = surfaceSoft,
            border = BorderStroke(1.dp, hairline),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 3.dp, end = 7.dp, top = 3.dp, bottom = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // At most five images can be attached to one message
                val pickerEnabled = !loading && pending.size < ChatViewModel.MAX_IMAGES
                // The picker button is also disabled while a reply is loading. Its tint follows
                // pickerEnabled, because the icon is tinted explicitly rather than taking the
                // button's disabled colour.
                IconButton(
                    onClick = onPick,
                    enabled = pickerEnabled,
                    modifier = Modifier.size(46.dp),
                ) {
                    Icon(
                        Icons.Outlined.Image,
                        contentDescription = "添加图片",
                        tint = if (pickerEnabled) ink else mutedSoft,
                    )
                }
                // Grows from one to five lines and scrolls after that. All its borders and
                // backgrounds are transparent, so the rounded Surface around the row supplies the
                // visible outline.
                OutlinedTextField(
                    value = input,
                    onValueChange = onInputChange,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("输入消息…") },
                    maxLines = 5,
                    minLines = 1,
                    shape = RoundedCornerShape(22.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = ink,
                        unfocusedTextColor = ink,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = coral,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                        disabledBorderColor = Color.Transparent,
                    ),
                )
                // Enabled exactly when canSend is true. The disabled colours give the visual cue
                // when text is blank, an image is unfinished or a reply is loading.
                FilledIconButton(
                    onClick = onSend,
                    enabled = canSend,
                    modifier = Modifier.size(40.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = ink,
                        contentColor = canvas,
                        disabledContainerColor = hairline,
                        disabledContentColor = mutedSoft,
                    ),
                ) {
                    // While loading, a small spinner replaces the send icon inside the same
                    // disabled button.
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(17.dp),
                            strokeWidth = 2.dp,
                            color = mutedSoft,
                        )
                    } else {
                        Icon(
                            Icons.AutoMirrored.Outlined.Send,
                            contentDescription = "发送",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
        // Always shown under the input row, whether or not there are messages or errors.
        Text(
            "AI 可能会出错，请核对重要信息",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 5.dp),
            style = MaterialTheme.typography.labelSmall,
            color = mutedSoft,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws one 72 dp tile per pending image, in list order, each with a remove button.
 */
@Composable
private fun PendingImageStrip(
    pending: List<PendingImage>,
    onRemove: (PendingImage) -> Unit,
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(horizontal = 2.dp),
    ) {
        // Items are keyed by uri so each tile's remembered state stays with its image when others
        // are removed. LazyRow requires unique keys, so two pending entries with the same uri
        // would throw.
        items(pending, key = { it.uri.toString() }) { p ->
            Box(modifier = Modifier.size(72.dp)) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(12.dp),
                    color = surfaceSoft,
                    border = BorderStroke(1.dp, hairline),
                ) {
                    // Checked in order: error, then uploading, then displayUrl. An entry with both
                    // an error and uploading set shows the failure. An entry matching none of the
                    // three leaves the tile as an empty bordered box.
                    when {
                        p.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    Icons.Outlined.ErrorOutline,
                                    contentDescription = null,
                                    tint = error,
                                    modifier = Modifier.size(17.dp),
                                )
                                Text(
                                    "上传失败",
                                    color = error,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }

                        p.uploading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 1.5.dp,
                                color = mutedSoft,
                            )
                        }

                        p.displayUrl != null -> {
                            // Read inside this branch because only the thumbnail needs a context,
                            // for building the image request.
                            val ctx = LocalContext.current
                            // remember keyed on displayUrl rebuilds the request only when the URL
                            // changes, not on every recomposition of the strip.
                            AsyncImage(
                                model = remember(p.displayUrl) { buildImageRequest(ctx, p.displayUrl, 144) },
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
                // Present on every tile whatever its state, so a failed or still-uploading image
                // can be removed too. It is aligned to the top-end corner of the Box, overlapping
                // the thumbnail.
                IconButton(
                    onClick = { onRemove(p) },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(ink),
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "移除",
                        tint = canvas,
                        modifier = Modifier.size(17.dp),
                    )
                }
            }
        }
    }
}
