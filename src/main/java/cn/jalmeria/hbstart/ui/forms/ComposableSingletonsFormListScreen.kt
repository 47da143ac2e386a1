/*
 * Holds the fixed composable pieces of the form list screen (title, back icon, add icon and two
 * tab labels) as lambdas stored in a companion object. Each is built once when the companion
 * initializes, and every caller shares that same instance, so nothing here keeps state or needs a
 * call order.
 */
@file:Suppress("unused")

package cn.jalmeria.hbstart.ui.forms

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink

/**
 * 收集表单列表界面的可组合片段：标题、返回、新建及「待我填写」「我创建的」分段标签
 */
class ComposableSingletonsFormListScreen {
    companion object {
        @JvmField
        val title: @Composable () -> Unit = {
            Text(
                    text = "收集表单",
                    style = MaterialTheme.typography.titleMedium,
                    color = ink
            )
        }
        @JvmField
        val backIcon: @Composable () -> Unit = {
            Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                    tint = coral
            )
        }
        /**
         * The tint is fixed to white and does not follow the theme's content color.
         */
        @JvmField
        val addIcon: @Composable () -> Unit = {
            Icon(
                    Icons.Outlined.Add,
                    contentDescription = "新建",
                    tint = Color.White
            )
        }
        /**
         * These two labels set no style or color, so they take the surrounding text style and
         * content color.
         */
        @JvmField
        internal val toFillTabLabel: @Composable () -> Unit = {
            Text(text = "待我填写")
        }
        @JvmField
        internal val createdTabLabel: @Composable () -> Unit = {
            Text(text = "我创建的")
        }
    }
}
