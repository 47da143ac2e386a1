package cn.jalmeria.hbstart.ui.expense

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.ExpenseClaim
import cn.jalmeria.hbstart.ui.theme.body
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.surfaceCard
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Composable
private fun PayForMeDetail(claim: ExpenseClaim) {
    // jsonObject throws when the payload is not a JSON object, so runCatching turns that into
    // null. A missing or non-object payload renders nothing.
    val p = runCatching { claim.payload?.jsonObject }.getOrNull() ?: return
    val platform       = p["platform"]?.jsonPrimitive?.contentOrNull
    val payMethod      = p["payment_method"]?.jsonPrimitive?.contentOrNull
    val validDuration  = p["valid_duration"]?.jsonPrimitive?.contentOrNull
    // Falls back to "pay_qr_or_link" when "pay_link" is absent or null.
    val payLinkOrQr    = (p["pay_link"]?.jsonPrimitive?.contentOrNull
        ?: p["pay_qr_or_link"]?.jsonPrimitive?.contentOrNull)

    val platformLabels = mapOf(
        "taobao" to "淘宝", "jd" to "京东",
        "1688" to "阿里巴巴1688", "pinduoduo" to "拼多多",
    )
    val payMethodLabels = mapOf(
        "wechat" to "微信支付", "alipay" to "支付宝",
    )
    val validLabels = mapOf(
        "30min" to "30分钟", "1hour" to "1小时", "24hour" to "24小时",
    )
    val clipboard = LocalClipboardManager.current
    // remember keeps the copied flag across recompositions of this detail.
    val copied = remember { mutableStateOf(false) }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = surfaceCard) {
        PayForMeDetailContent(platform, payMethod, validDuration, payLinkOrQr, clipboard, platformLabels, payMethodLabels, validLabels, copied)
    }
}

// ── Self-drive detail ──────────────────────────────────────────────────────────

@Composable
private fun SelfDriveDetail(p: JsonObject) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text("自驾费用明细", color = ink, fontWeight = FontWeight.SemiBold)
        // Any other or missing toll_incurred value shows toll_fee as a historical total, and shows
        // nothing if that is absent too.
        when (p["toll_incurred"]?.jsonPrimitive?.contentOrNull) {
            "no" -> Text("未产生过路费，已提交去返程证明文件", color = body)
            "yes" -> {
                p["toll_trips"]?.jsonArray?.forEachIndexed { idx, trip ->
                    val t = trip.jsonObject
                    val outbound = t["outbound_amount"]?.jsonPrimitive?.doubleOrNull
                    val returnAmount = t["return_amount"]?.jsonPrimitive?.doubleOrNull
                    // A missing or non-numeric leg amount shows "未填写" instead of a number.
                    val outboundText = outbound?.let { "¥%.2f".format(it) } ?: "未填写"
                    val returnText = returnAmount?.let { "¥%.2f".format(it) } ?: "未填写"
                    Text("第 ${idx + 1} 次往返 · 去程 $outboundText · 返程 $returnText", color = body, style = MaterialTheme.typography.bodySmall)
                }
                // The total comes from the stored toll_fee, not a sum of the trips above. It shows
                // ¥0.00 when absent.
                val total = p["toll_fee"]?.jsonPrimitive?.doubleOrNull ?: 0.0
                Text("过路费合计: ¥${"%.2f".format(total)}", color = ink, fontWeight = FontWeight.SemiBold)
            }
            else -> p["toll_fee"]?.jsonPrimitive?.doubleOrNull?.let { Text("历史通行费合计: ¥${"%.2f".format(it)}", color = body) }
        }
    }
}

private fun expenseAttachmentLabel(key: String): String {
    // The trip index in the key is zero-based and shown one-based:
    // "go.toll_trips.0.outbound_invoice" becomes "第 1 次往返 · 去程过路费发票".
    Regex("""^go\.toll_trips\.(\d+)\.(outbound|return)_invoice$""").find(key)?.let { match ->
        val trip = match.groupValues[1].toInt() + 1
        val leg = if (match.groupValues[2] == "outbound") "去程" else "返程"
        return "第 ${trip} 次往返 · ${leg}过路费发票"
    }
    // The leaf after the last dot is matched first, so any "*.invoice" key reads "发票". The full
    // key is compared only when the leaf is unrecognised, and unknown keys are returned unchanged.
    key.substringAfterLast('.').let { leaf ->
        return when (leaf) {
            "invoice" -> "发票"
            "extra" -> "补充材料"
            "pay_screenshot" -> "支付截图"
            "pay_qr_screenshot" -> "申请采购二维码截图"
            "self_drive_approval" -> "自驾报销审批单"
            else -> when (key) {
                "go.round_trip_proof" -> "去返程证明文件"
                "pay_qr_screenshot" -> "申请采购二维码截图"
                else -> key
            }
        }
    }
}
