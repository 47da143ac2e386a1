/*
 * Shows a two-stage login screen driven by AuthViewModel: AuthScreen collects six state flows
 * (step, channel, loading, error, info, cooldown), draws a fixed logo header and then shows either
 * SendCodeStep or VerifyStep depending on step. The steps keep only the typed text locally and
 * pass every action to the model (setChannel, sendCode, verify, backToSendCode). As a result, the
 * model alone decides when the screen changes stage. ChannelTab is the small toggle used to choose
 * between the "sms" and "email" channels.
 */
package cn.jalmeria.hbstart.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import cn.jalmeria.hbstart.R
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.surfaceCard

/**
 * 登录页 —— 分两屏(发送验证码 / 输入验证码),由 AuthViewModel.step 驱动。
 */
@Composable
fun AuthScreen(model: AuthViewModel) {
    // Each collectAsState subscribes to one model flow, so a change in any of them recomposes the
    // screen. Each step then receives only the values it actually reads.
    val step by model.step.collectAsState()
    val channel by model.channel.collectAsState()
    val loading by model.loading.collectAsState()
    val errorMsg by model.errorMsg.collectAsState()
    val infoMsg by model.infoMsg.collectAsState()
    val cooldown by model.cooldown.collectAsState()

    Surface(modifier = Modifier.fillMaxSize().statusBarsPadding(), color = canvas) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(72.dp))

            Image(
                painter = painterResource(R.drawable.logo_1x1_bw),
                contentDescription = "Jalmeria Start",
                modifier = Modifier.size(92.dp).clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Jalmeria Start",
                color = ink,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(6.dp))
            Text("实验室多功能门户", color = muted, style = MaterialTheme.typography.bodyMedium)

            Spacer(Modifier.height(48.dp))

            // Only the active branch is in composition, so the rememberSaveable fields inside the
            // other step are dropped. For example, returning from VerifyStep shows empty phone and
            // email fields again.
            when (step) {
                AuthViewModel.Step.SendCode -> SendCodeStep(model, channel, loading, errorMsg, cooldown)
                AuthViewModel.Step.Verify -> VerifyStep(model, loading, errorMsg, infoMsg)
            }
        }
    }
}

@Composable
private fun SendCodeStep(
    model: AuthViewModel,
    channel: String,
    loading: Boolean,
    error: String?,
    cooldown: Int,
) {
    // Phone and email are held separately, so switching tabs keeps whatever was typed in the other
    // channel. rememberSaveable also preserves them across configuration changes.
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs are selected by comparing against the literals "sms" and "email". Any other channel
        // value highlights neither tab.
        ChannelTab("手机号", channel == "sms") { model.setChannel("sms") }
        ChannelTab("邮箱", channel == "email") { model.setChannel("email") }
    }

    Spacer(Modifier.height(24.dp))

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = ink, unfocusedTextColor = ink,
        focusedBorderColor = coral, focusedLabelColor = coral, unfocusedLabelColor = muted,
        cursorColor = coral,
    )
    // Only "sms" shows the phone field. Every other channel value, including unexpected ones,
    // falls to the email field.
    if (channel == "sms") {
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("手机号") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors,
        )
    } else {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("邮箱") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors,
        )
    }

    Spacer(Modifier.height(20.dp))
    // The error line sits between the field and the button and is shown only while the model's
    // errorMsg is non-null.
    if (error != null) {
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
    }

    Button(
        onClick = {
            if (channel == "sms") model.sendCode(phone, "") else model.sendCode("", email)
        },
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = !loading && cooldown == 0,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = coral, contentColor = Color.White),
    ) {
        // The branches are checked in order, so loading takes priority over cooldown. For example,
        // loading with cooldown 30 shows the spinner; not loading with cooldown 30 shows "30s
        // 后可重新发送"; only cooldown 0 shows the normal label.
        when {
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
            )
            cooldown > 0 -> Text("${cooldown}s 后可重新发送")
            else -> Text("获取验证码", style = MaterialTheme.typography.labelLarge)
        }
    }

    Spacer(Modifier.height(16.dp))
    Text(
        text = "仅白名单内成员可登录。如无账号请联系管理员添加。",
        color = muted,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun VerifyStep(
    model: AuthViewModel,
    loading: Boolean,
    error: String?,
    info: String?,
) {
    // The code starts empty each time VerifyStep enters composition, because leaving the verify
    // stage discards it.
    var code by rememberSaveable { mutableStateOf("") }

    // When the model has an info message, it is placed above the code field.
    if (info != null) {
        Text(info, color = muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(16.dp))
    }

    OutlinedTextField(
        value = code,
        onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("验证码") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = ink, unfocusedTextColor = ink,
            focusedBorderColor = coral, focusedLabelColor = coral, unfocusedLabelColor = muted,
            cursorColor = coral,
        ),
    )

    Spacer(Modifier.height(20.dp))
    if (error != null) {
        Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
    }

    Button(
        onClick = { model.verify(code) },
        modifier = Modifier.fillMaxWidth().height(50.dp),
        enabled = !loading && code.length == 6,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = coral, contentColor = Color.White),
    ) {
        // While loading, a white spinner replaces the label, sized to fit inside the 50dp-high
        // button.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp,
            )
        } else {
            Text("登录", style = MaterialTheme.typography.labelLarge)
        }
    }

    Spacer(Modifier.height(12.dp))
    // This only calls the model. The screen returns to the send-code stage only if the model
    // changes step in response.
    TextButton(onClick = { model.backToSendCode() }) {
        Text("返回/更换")
    }
}

@Composable
private fun ChannelTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.padding(horizontal = 4.dp),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) surfaceCard else Color.Transparent,
    ) {
        TextButton(
            onClick = onClick,
            shape = RoundedCornerShape(8.dp),
            contentPadding = PaddingValues(horizontal = 28.dp, vertical = 8.dp),
        ) {
            Text(label, color = if (selected) ink else muted, style = MaterialTheme.typography.labelLarge)
        }
    }
}
