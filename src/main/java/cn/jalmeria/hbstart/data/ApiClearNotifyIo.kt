/*
 * Posts to /notify/clear with no body; the reply is decoded as ApiOk and then dropped, so callers
 * get Unit.
 */
package cn.jalmeria.hbstart.data

suspend fun apiClearNotifyIo(token: String): Unit {
    ApiClient.requestWith(ApiOk.serializer(), "/notify/clear", "POST", null, token, emptyMap())
}
