// Part of the stand-in lab-portal server (see PortalServer.kt): the HTTP plumbing on the JDK's
// com.sun.net.httpserver — one call's request and reply, JSON building and multipart parsing.
package cn.jalmeria.hbstart.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.Buffer

/** A reply that ends the call with this status and {"ok":false,"error":…,"message":…}. */
class HttpError(val code: Int, message: String) : Exception(message)

/** A file part of a multipart request. */
class FilePart(val name: String, val fileName: String, val mime: String, val bytes: ByteArray)

/** One request: the path below the API root, its query, its body and the caller's token. */
class Call(val ex: HttpExchange, val path: String) {
    val method: String = ex.requestMethod
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore("=")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val bearer: String? get() = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    fun json(): JsonObject = try {
        if (body.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(body.decodeToString()).jsonObject
    } catch (e: Exception) {
        throw HttpError(400, "请求体不是合法的 JSON")
    }

    /** Text fields, and file parts grouped by their part name. */
    fun multipart(): Pair<Map<String, String>, Map<String, List<FilePart>>> {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: throw HttpError(400, "缺少 Content-Type")
        val boundary = type.toMediaType().parameter("boundary") ?: throw HttpError(400, "不是 multipart 请求")
        val fields = linkedMapOf<String, String>()
        val files = linkedMapOf<String, MutableList<FilePart>>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                val bytes = part.body.readByteArray()
                if (fileName == null) fields[name] = bytes.decodeToString()
                else files.getOrPut(name) { mutableListOf() } += FilePart(name, fileName, part.headers["Content-Type"] ?: "application/octet-stream", bytes)
            }
        }
        return fields to files
    }
}

fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

/** JSON from plain values: maps, lists, strings, numbers, booleans, nulls and JSON elements. */
fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
    is Iterable<*> -> JsonArray(v.map(::el))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = el(linkedMapOf(*pairs)) as JsonObject

fun ok(vararg pairs: Pair<String, Any?>): JsonObject = obj("ok" to true, *pairs)

fun HttpExchange.send(code: Int, bytes: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
}

fun HttpExchange.sendJson(code: Int, body: JsonElement) =
    send(code, body.toString().encodeToByteArray(), "application/json; charset=utf-8")
