/*
 * Deletes form id with a body-less POST, decoding FormOpResp.
 */
package cn.jalmeria.hbstart.data

fun formDeleteIo(id: Long, token: String): FormOpResp =
    ApiClient.requestWith(FormOpResp.serializer(), "/forms/$id/delete", "POST", null, token)
