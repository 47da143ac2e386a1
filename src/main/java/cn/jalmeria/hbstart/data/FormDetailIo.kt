/*
 * Fetches form id's details by GET, decoded as HbForm.
 */
package cn.jalmeria.hbstart.data

fun formDetailIo(id: Long, token: String): HbForm =
    ApiClient.requestWith(HbForm.serializer(), "/forms/$id", "GET", null, token)
