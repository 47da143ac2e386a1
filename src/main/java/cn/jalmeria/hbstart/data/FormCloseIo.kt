/*
 * Closes form id with a body-less POST, decoding FormOpResp.
 */
package cn.jalmeria.hbstart.data

fun formCloseIo(id: Long, token: String): FormOpResp =
    ApiClient.requestWith(FormOpResp.serializer(), "/forms/$id/close", "POST", null, token)
