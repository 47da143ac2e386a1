/*
 * Builds the JSON body by hand from the Long id, so id 42 gives {"id":42}, and drops the ApiOk
 * reply.
 */
package cn.jalmeria.hbstart.data

suspend fun apiDeleteNotifyIo(id: Long, token: String) {
    ApiClient.requestWith(ApiOk.serializer(), "/notify/delete", "POST", """{"id":$id}""", token, emptyMap())
}
