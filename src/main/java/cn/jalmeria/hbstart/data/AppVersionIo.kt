/*
 * Asks the server for its latest version, sending the client's version under the key v, on the IO
 * dispatcher.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GET /version —— 最新版本号 */
internal suspend fun appVersionIo(clientVersion: String): VersionResp = withContext(Dispatchers.IO) {
    ApiClient.requestWith(
        VersionResp.serializer(), "/version", "GET", null, null,
        mapOf("v" to clientVersion)
    )
}
