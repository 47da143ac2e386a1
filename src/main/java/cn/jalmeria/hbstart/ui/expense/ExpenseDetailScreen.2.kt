package cn.jalmeria.hbstart.ui.expense

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.data.ExpenseClaim
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.coralActive
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted
import cn.jalmeria.hbstart.ui.theme.mutedSoft

// Header of a claim: category chip and claim number, brief, applicant and submission time.
@Composable
private fun ClaimDetails(c: ExpenseClaim) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip background is coral at 12% alpha, so the category text in
                    // coralActive sits on a light tint of the same hue.
                    Surface(shape = RoundedCornerShape(6.dp), color = coral.copy(alpha = 0.12f)) {
                        Text(text = c.categoryLabel, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = coralActive, style = MaterialTheme.typography.labelSmall)
                    }
                    Text(text = c.claimNo, color = muted, style = MaterialTheme.typography.labelSmall)
                }
                Text(text = c.brief, color = ink, fontWeight = FontWeight.SemiBold)
                // The student-number suffix is added only when studentId is non-null. For a null
                // studentId, let yields null and orEmpty turns that into an empty string, so the
                // line ends after the phone with no trailing separator.
                Text(
                    text = "提交人:${c.applicantName} · ${c.applicantPhone}" + c.studentId?.let { " · 学号 $it" }.orEmpty(),
                    color = mutedSoft, style = MaterialTheme.typography.labelSmall
                )
                Text(text = "提交时间:${fmtTime(c.createdAt)}", color = mutedSoft, style = MaterialTheme.typography.labelSmall)
            }
}
