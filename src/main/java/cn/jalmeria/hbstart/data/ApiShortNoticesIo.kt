/*
 * Fetches short notices with the caller's token and decodes the reply body as a JSON array, each
 * element read as a ShortNotice.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.builtins.ListSerializer

suspend fun apiShortNoticesIo(token: String): List<ShortNotice> =
        ApiClient.requestWith(
                ListSerializer(ShortNotice.serializer()),
                "/short-notices",
                "GET",
                null,
                token,
                emptyMap()
        )
