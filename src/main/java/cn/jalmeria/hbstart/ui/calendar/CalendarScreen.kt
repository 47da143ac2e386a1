package cn.jalmeria.hbstart.ui.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.jalmeria.hbstart.ui.theme.coral
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.muted

import java.time.YearMonth

/**
 * The string is the icon's content description, so screen readers announce it even though only the
 * chevron shows.
 */
val previousMonthIcon: @Composable () -> Unit = {
                        Icon(Icons.Outlined.ChevronLeft, "上月", tint = coral)
                    }
/**
 * monthValue runs 1 to 12, so the title needs no offset; the month with value 3 renders as "年3月"
 * after the year. Full width with centered text keeps it centered between the chevrons however
 * long it is.
 */
val monthTitle: @Composable (YearMonth) -> Unit = { shownMonth ->
                    Text("${shownMonth.year}年${shownMonth.monthValue}月", Modifier.fillMaxWidth(), color = ink, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
                }
val nextMonthIcon: @Composable () -> Unit = {
                        Icon(Icons.Outlined.ChevronRight, "下月", tint = coral)
                    }
val addIcon: @Composable () -> Unit = {
                        Icon(Icons.Outlined.Add, "新建", tint = coral)
                    }
/**
 * The LazyItemScope receiver lets this be passed as a lazy list item's content.
 */
val emptyDayText: @Composable LazyItemScope.() -> Unit = {
                            Text("当天暂无日程", Modifier.padding(horizontal = 4.dp), color = muted, style = MaterialTheme.typography.bodyMedium)
                        }
val titleFieldLabel: @Composable () -> Unit = {
                        Text("标题")
                    }
val descriptionFieldLabel: @Composable () -> Unit = {
                    Text("描述(可选)")
                }
val startTimeLabel: @Composable () -> Unit = {
                        Text("开始 HH:MM")
                    }
val endTimeLabel: @Composable () -> Unit = {
                        Text("结束 HH:MM")
                    }
/**
 * The RowScope receiver lets this fit a button's content slot directly; delete, cancel and done
 * use the same shape.
 */
val saveButtonText: @Composable RowScope.() -> Unit = {
                    Text("保存")
                }
val deleteButtonText: @Composable RowScope.() -> Unit = {
                            Text("删除", color = MaterialTheme.colorScheme.error)
                        }
val cancelButtonText: @Composable RowScope.() -> Unit = {
                            Text("取消")
                        }
val groupViewLabel: @Composable () -> Unit = {
                        Text("小组与查看他人")
                    }
val doneButtonText: @Composable RowScope.() -> Unit = {
                    Text("完成")
                }
