/*
 * Checkbox callback that adds one target's id to a shared selection list or removes it.
 */
package cn.jalmeria.hbstart.ui.forms

import cn.jalmeria.hbstart.data.FormTarget

/** 用户多选的单个勾选回调：选中→加入；取消→移除。 */
internal class UserPickerCheckListener(
    private val selected: MutableList<Long>,
    private val target: FormTarget
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // remove deletes only the first equal id.
        if (checked) selected.add(target.id) else selected.remove(target.id)
    }
}
