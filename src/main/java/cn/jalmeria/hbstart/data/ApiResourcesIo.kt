/*
 * Fetches the resource list with the caller's token and decodes the reply body as a JSON array,
 * each element read as a Resource.
 */
package cn.jalmeria.hbstart.data

import kotlinx.serialization.builtins.ListSerializer

suspend fun apiResourcesIo(token: String): List<Resource> =
        ApiClient.requestWith(
                ListSerializer(Resource.serializer()),
                "/resources",
                "GET",
                null,
                token,
                emptyMap()
        )
