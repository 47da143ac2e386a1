/*
 * Holds the fixed texts of two dialogs, a site-maintenance notice and a new-version prompt, as
 * composable lambdas. Each lambda is built once and kept in a static field, so every read returns
 * the same instance.
 */
package cn.jalmeria.hbstart

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import cn.jalmeria.hbstart.ui.theme.Coral

object ComposableSingletonsMainActivityKt {
	@JvmField
	val maintenanceMessage: @Composable () -> Unit = {
		Text(
			"实验室网站门户正处于开发维护状态,网页版与 PWA 暂时无法访问。\nAPP 功能不受影响,可正常使用。",
			style = MaterialTheme.typography.bodyMedium,
		)
	}
	
	@JvmField
	val maintenanceTitle: @Composable () -> Unit = {
		Text("网站开发中", fontWeight = FontWeight.SemiBold)
	}
	
	/**
	 * The RowScope receiver lets this lambda fill a Row-scoped content slot, such as a button's
	 * content.
	 */
	@JvmField
	val maintenanceDismissLabel: @Composable RowScope.() -> Unit = {
		Text("知道了", color = Coral)
	}
	
	@JvmField
	val updateTitle: @Composable () -> Unit = {
		Text("发现新版本", fontWeight = FontWeight.SemiBold)
	}
	
	@JvmField
	val updateNowTextLabel: @Composable RowScope.() -> Unit = {
		Text("立即更新", color = Coral)
	}
	
	/**
	 * Same text as updateNowTextLabel, but drawn in white instead of Coral.
	 */
	@JvmField
	val updateNowButtonLabel: @Composable RowScope.() -> Unit = {
		Text("立即更新", color = Color.White)
	}
	
	@JvmField
	val laterLabel: @Composable RowScope.() -> Unit = {
		Text("稍后")
	}
}
