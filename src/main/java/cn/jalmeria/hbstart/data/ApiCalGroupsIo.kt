/*
 * Fetches calendar groups with a bodiless GET on /calendar/groups and decodes the reply as a
 * CalGroup list.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.builtins.ListSerializer

suspend fun apiCalGroupsIo(token: String): List<CalGroup> = ApiClient.requestWith(
    ListSerializer(CalGroup.serializer()),
    "/calendar/groups",
    "GET",
    null,
    token,
    emptyMap(),
)
