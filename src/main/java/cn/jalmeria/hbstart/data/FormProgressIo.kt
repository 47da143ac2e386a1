/*
 * Fetches form id's progress by GET, decoded as FormProgress.
 */
package cn.jalmeria.hbstart.data

fun formProgressIo(id: Long, token: String): FormProgress =
    ApiClient.requestWith(FormProgress.serializer(), "/forms/$id/progress", "GET", null, token)
