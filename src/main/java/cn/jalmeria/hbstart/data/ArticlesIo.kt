/*
 * Loads every article the endpoint returns on the IO dispatcher, decoding the reply as a JSON
 * array of Article through ListSerializer.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer

/** GET /articles */
internal suspend fun articlesIo(token: String?): List<Article> = withContext(Dispatchers.IO) {
    ApiClient.requestWith(ListSerializer(Article.serializer()), "/articles", "GET", null, token, emptyMap())
}
