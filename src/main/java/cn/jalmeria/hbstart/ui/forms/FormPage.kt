/*
 * Navigation states for the forms UI: the list, or the edit, fill and responses screens for a
 * form.
 */
package cn.jalmeria.hbstart.ui.forms

internal sealed class FormPage {
    object List : FormPage()
    data class Edit(val id: Long?, val isNew: Boolean) : FormPage()
    data class Fill(val id: Long) : FormPage()
    data class Responses(val id: Long) : FormPage()
}
