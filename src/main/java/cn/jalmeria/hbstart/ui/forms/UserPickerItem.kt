package cn.jalmeria.hbstart.ui.forms

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.jalmeria.hbstart.data.FormTarget
import cn.jalmeria.hbstart.ui.theme.ink

/** 用户选择列表的单项 Row：勾选框 + 名称。 */
internal class UserPickerItem(
    private val items: List<Any?>,
    private val selected: MutableList<Long>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        // p2 indexes items, and every entry must be a FormTarget or the cast throws.
        val u = items[p2] as FormTarget
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // The box shows checked only while u.id is in selected, which is a linear scan.
            val isChecked = u.id in selected
            Checkbox(
                checked = isChecked,
                onCheckedChange = remember(selected, u) { UserPickerCheckListener(selected, u) }
            )
            Text(u.name, color = ink)
        }
    }
}
