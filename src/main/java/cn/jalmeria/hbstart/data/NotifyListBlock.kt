/*
 * Fetches a page from /notify/list on the IO dispatcher as NotifyListResp. limit is always sent,
 * but before is sent only when it is non-null, so limit 20 with a null before sends only limit=20.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun notifyListBlock(limit: Int, before: Long?, token: String): NotifyListResp = withContext(Dispatchers.IO) {
    ApiClient.requestWith(NotifyListResp.serializer(), "/notify/list", "GET", null, token, buildMap { put("limit", "$limit"); before?.let { put("before", "$it") } })
}
