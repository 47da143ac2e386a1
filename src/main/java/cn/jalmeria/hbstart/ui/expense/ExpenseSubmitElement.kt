package cn.jalmeria.hbstart.ui.expense

import cn.jalmeria.hbstart.data.Api

import kotlinx.serialization.json.JsonElement

/** 按类别拉取报销表单结构 */
internal suspend fun expenseSchemaElement(tk: String, category: String): JsonElement? =
    Api.expenseSchema(tk, category)
