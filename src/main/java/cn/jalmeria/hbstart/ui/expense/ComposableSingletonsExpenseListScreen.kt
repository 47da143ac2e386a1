/*
 * Supplies fixed composable content for the expense list screen: the top bar title, back and add
 * icons, dialog titles, button labels, a field label and a warning. Each lambda is stored once in
 * this object, so callers pass the same instance on every recomposition. None of them read state,
 * and colors come from the app theme.
 */
package cn.jalmeria.hbstart.ui.expense

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.canvas
import cn.jalmeria.hbstart.ui.theme.error
import cn.jalmeria.hbstart.ui.theme.ink

internal object ComposableSingletonsExpenseListScreenKt {
	internal val title: @Composable () -> Unit = {
		Text(
			text = "报销系统",
			color = ink,
			style = MaterialTheme.typography.titleMedium,
		)
	}

	/**
	 * AutoMirrored flips the arrow in right-to-left layouts.
	 */
	internal val backIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
			contentDescription = "返回",
			tint = coral,
		)
	}

	/**
	 * Tinted with the theme's canvas color rather than the coral used by the back icon.
	 */
	internal val addIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Outlined.Add,
			contentDescription = "新建",
			tint = canvas,
		)
	}

	/**
	 * Draws nothing, for slots that require a lambda but should stay empty.
	 */
	internal val emptyContent: @Composable () -> Unit = {
	}

	/**
	 * The RowScope receiver matches the content slot of Material3 buttons.
	 */
	internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
		Text(text = "取消")
	}

	internal val chooseCategoryTitle: @Composable () -> Unit = {
		Text(text = "选择报销类型")
	}

	internal val backToEditLabel: @Composable RowScope.() -> Unit = {
		Text(text = "返回修改")
	}

	internal val studentIdDialogTitle: @Composable () -> Unit = {
		Text(text = "首次使用,请填写学号 / 教职工号")
	}

	internal val studentIdFieldLabel: @Composable () -> Unit = {
		Text(text = "学号 / 教职工号")
	}

	/**
	 * Error color, small body style and 10dp padding set this warning apart from the plain dialog
	 * texts above.
	 */
	internal val idCheckFailedWarning: @Composable () -> Unit = {
		Text(
			text = "编号校验未通过。请仔细确认输入无误后,点击「确认保存」强制保存。",
			modifier = Modifier.padding(10.dp),
			color = error,
			style = MaterialTheme.typography.bodySmall,
		)
	}
}
