/*
 * Fetches the available form targets with a GET to /forms/targets on the IO dispatcher, decoding
 * the reply as FormTargetsResp.
 */
package cn.jalmeria.hbstart.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─── Forms ───

suspend fun formTargetsBlock(token: String): FormTargetsResp = withContext(Dispatchers.IO) {
    ApiClient.requestWith(FormTargetsResp.serializer(), "/forms/targets", "GET", null, token, emptyMap())
}
