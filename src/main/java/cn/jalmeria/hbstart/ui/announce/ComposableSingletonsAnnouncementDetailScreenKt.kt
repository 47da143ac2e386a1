package cn.jalmeria.hbstart.ui.announce

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink

/** Composable lambdas used by the announcement detail screen's top bar. */
object ComposableSingletonsAnnouncementDetailScreenKt {
    // Top bar title
    val titleLambda: @Composable () -> Unit = {
        Text("公告", color = ink, style = MaterialTheme.typography.titleMedium)
    }

    // Back navigation icon
    val backIconLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回", tint = coral)
    }
}
