/*
 * Fetches one Resource by inserting id into the /resources path, sending the given token with a
 * GET.
 */
package cn.jalmeria.hbstart.data

suspend fun apiResourceDetailIo(id: Long, token: String): Resource =
        ApiClient.requestWith(
                Resource.serializer(),
                "/resources/${id}",
                "GET",
                null,
                token,
                emptyMap()
        )
