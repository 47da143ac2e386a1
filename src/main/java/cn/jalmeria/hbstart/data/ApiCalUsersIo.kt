/*
 * Fetches calendar users with a bodiless GET on /calendar/users and decodes the reply as a CalUser
 * list.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.builtins.ListSerializer

suspend fun apiCalUsersIo(token: String): List<CalUser> = ApiClient.requestWith(
    ListSerializer(CalUser.serializer()),
    "/calendar/users",
    "GET",
    null,
    token,
    emptyMap(),
)
