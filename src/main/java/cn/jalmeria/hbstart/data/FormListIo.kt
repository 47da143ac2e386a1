/*
 * Fetches the form list by GET, decoded as FormListResp.
 */
package cn.jalmeria.hbstart.data

fun formListIo(token: String): FormListResp =
    ApiClient.requestWith(FormListResp.serializer(), "/forms/list", "GET", null, token)
