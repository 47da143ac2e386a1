/*
 * Runs ApiClient against a MockWebServer and checks the rules every server call depends on. It
 * covers error replies becoming ApiException, request paths and query strings, the Bearer header,
 * empty POST bodies, the order and names of multipart parts, and how the chat stream is wrapped
 * and split into lines. Each test queues its replies first; each ApiClient call takes the next
 * reply in order, and takeRequest returns the recorded requests in the same order.
 */
package cn.jalmeria.hbstart

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cn.jalmeria.hbstart.data.ApiClient
import cn.jalmeria.hbstart.data.ApiOk
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules every server call rests on, against a server that records what it got. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * A new server is created for each test instance and is started and shut down around every
     * test.
     */
    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        // The trailing slash is removed before the URL is stored as the base; request paths begin
        // with "/", so the requests below reach this server.
        System.setProperty("hbstart.base_url", server.url("").toString().trimEnd('/'))
    }

    @After fun stop() = server.shutdown()

    /**
     * Queued replies are served first in, first out, one per request.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * Four replies for four failing calls, in this order: a JSON message field, a JSON error field
     * with its status code, a non-JSON body, and an HTML 413 page.
     */
    @Test fun anErrorReplyBecomesApiExceptionWithTheServersWords() {
        reply(400, """{"ok":false,"message":"验证码不正确"}""")
        reply(403, """{"ok":false,"error":"无权处理"}""")
        reply(500, "oops")
        reply(413, "<html>Request Entity Too Large</html>")
        // Each call consumes the next queued reply, so the four assertions below match the four
        // replies in order.
        fun fail() = assertThrows(ApiClient.ApiException::class.java) {
            ApiClient.requestWith(ApiOk.serializer(), "/x", "GET", null, "t")
        }
        assertEquals("验证码不正确", fail().message)
        fail().let { assertEquals(403, it.code); assertEquals("无权处理", it.message) }
        // "oops" is not JSON, so the exception falls back to the generic text.
        assertEquals("请求失败", fail().message)
        // The 413 HTML page is replaced by a readable hint, which is stored in the error body's
        // error field.
        assertEquals("文件过大或服务器异常(请压缩图片后重试)", fail().error.error)
    }

    @Test fun bearerHeaderQueryAndEmptyBodies() {
        repeat(3) { reply(200, """{"ok":true}""") }
        // The extra query map is appended after the existing "?scope=mine" with "&", and its space
        // is encoded as "+".
        ApiClient.requestWith(ApiOk.serializer(), "/v1/expense/claims?scope=mine", "GET", null, "tok", mapOf("q" to "a b"))
        ApiClient.requestWith(ApiOk.serializer(), "/auth/logout", "POST", null, "tok")
        ApiClient.request(ApiOk.serializer(), "/system/ping", "GET", null)
        server.takeRequest().let {
            // "/api/app" is prefixed to the given relative path.
            assertEquals("/api/app/v1/expense/claims?scope=mine&q=a+b", it.path)
            assertEquals("Bearer tok", it.getHeader("Authorization"))
        }
        // A POST with a null body still goes out, with a body of zero bytes.
        server.takeRequest().let { assertEquals("POST", it.method); assertEquals(0L, it.bodySize) }
        // ApiClient.request passes no token, so no Authorization header is sent at all.
        assertNull(server.takeRequest().getHeader("Authorization"))
    }

    @Test fun multipartPartsCarryTheirNamesAndFileNames() {
        reply(200, """{"ok":true}""")
        val context = ApplicationProvider.getApplicationContext<Context>()
        val a = tempFile("a.txt", "A".toByteArray())
        val b = tempFile("b.txt", "BB".toByteArray())
        ApiClient.uploadMultipartWith(ApiOk.serializer(), "/v1/desktop/forms/7/submit", mapOf("answers" to "{}"),
            mapOf("photo" to listOf(a, b)), mapOf("photo" to listOf("first.txt")), "tok", context, "PUT")
        val request = server.takeRequest()
        assertEquals("PUT", request.method)
        // The boundary is read from the request's Content-Type so the body can be split back into
        // parts.
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        val parts = mutableListOf<Triple<String, String?, String>>()
        MultipartReader(request.body, boundary).use { r ->
            while (true) {
                val p = r.nextPart() ?: break
                val d = p.headers["Content-Disposition"]!!
                parts += Triple(Regex("name=\"([^\"]+)\"").find(d)!!.groupValues[1],
                    Regex("filename=\"([^\"]+)\"").find(d)?.groupValues?.get(1), p.body.readUtf8())
            }
        }
        // Plain fields come before file parts, and files keep their list order. The second photo
        // has no name in the one-entry name list, so it is sent as "file".
        assertEquals(listOf(Triple("answers", null, "{}"), Triple("photo", "first.txt", "A"), Triple("photo", "file", "BB")), parts)
    }

    @Test fun theChatStreamIsWrappedAndEveryLineHandedOn() {
        // The body holds two events separated by a blank line and ends with a newline.
        reply(200, "data: {\"delta\":\"你\"}\n\ndata: [DONE]\n")
        val lines = mutableListOf<String>()
        ApiClient.sseLinesWith("/v1/desktop/chat", """[{"role":"user","content":"hi"}]""", "tok") { lines += it }
        // The messages JSON is passed through unchanged inside a {"messages": ...} object.
        assertEquals("""{"messages":[{"role":"user","content":"hi"}]}""", server.takeRequest().body.readUtf8())
        // Every line is handed on, including the blank separator; the trailing newline does not
        // produce an extra empty line.
        assertEquals(listOf("data: {\"delta\":\"你\"}", "", "data: [DONE]"), lines)
    }
}
