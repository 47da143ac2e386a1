package cn.jalmeria.hbstart.ui.apps

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.jalmeria.hbstart.ui.theme.muted

/** Composable lambdas used by the apps screen. */
object ComposableSingletonsAppsScreenKt {
    // Search field placeholder
    val searchPlaceholderLambda: @Composable () -> Unit = {
        Text("搜索应用名称或描述", color = muted)
    }
}
