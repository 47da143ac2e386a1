/*
 * Holds the fixed composable pieces of the form responses screen as lambdas built once in a
 * companion object: a back icon, four button labels, and the title and message of a delete
 * confirmation. Labels take a RowScope receiver, matching a Material3 button content slot, while
 * the dialog pieces are plain lambdas.
 */
@file:Suppress("unused")

package cn.jalmeria.hbstart.ui.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.jalmeria.hbstart.ui.theme.coral

class ComposableSingletonsFormResponsesScreen {
    companion object {
        @JvmField
        val backIcon: @Composable () -> Unit = {
            Icon(
                    Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                    tint = coral
            )
        }
        @JvmField
        val closeButtonLabel: @Composable RowScope.() -> Unit = {
            Text(text = "结束", color = coral)
        }
        /**
         * The error color is read from MaterialTheme during composition, so both delete labels
         * follow the current theme.
         */
        @JvmField
        internal val deleteFormButtonLabel: @Composable RowScope.() -> Unit = {
            Text(text = "删除表单", color = MaterialTheme.colorScheme.error)
        }
        @JvmField
        internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
            Text(text = "删除", color = MaterialTheme.colorScheme.error)
        }
        @JvmField
        internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
            Text(text = "取消")
        }
        @JvmField
        val deleteDialogTitle: @Composable () -> Unit = {
            Text("删除表单")
        }
        /**
         * The message warns that all replies and attachments are deleted as well and cannot be
         * recovered.
         */
        @JvmField
        val deleteDialogText: @Composable () -> Unit = {
            Text("将一并删除所有回复和附件,不可恢复,确定吗?")
        }
    }
}
