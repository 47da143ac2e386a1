/*
 * Loads one article by its id on the IO dispatcher, passing the token through even when it is
 * null.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GET /articles/{id} */
internal suspend fun articleDetailIo(id: Long, token: String?): Article = withContext(Dispatchers.IO) {
    ApiClient.requestWith(Article.serializer(), "/articles/$id", "GET", null, token, emptyMap())
}
