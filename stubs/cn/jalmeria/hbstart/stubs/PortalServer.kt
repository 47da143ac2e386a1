// Stand-in for the lab-portal server that the app talks to (Const.BASE_URL + /api/app), which
// can't be had here. It does the work in memory for every endpoint the app reaches, at
// the paths Api.kt, ApiClient and SseClient use: login codes (written to its log, and readable by
// a test's own call through lastCode), Bearer tokens, notifications with the SSE stream, calendar,
// streamed chat replies, uploads, the expense claims workflow, forms, OAuth and the portal's web
// pages. It starts with a small seed of its own data. Tests and the start run it in-process on a
// loopback port.
package cn.jalmeria.hbstart.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class PortalServer(private val log: (String) -> Unit = { println("[portal] $it") }) {
    class User(val id: Long, var name: String, val phone: String, val email: String,
               var studentId: String = "", val subadmin: Boolean = false, val groups: Set<Long> = emptySet())
    class Notice(val id: Long, val userId: Long, val title: String, val body: String, val category: String,
                 var read: Boolean = false, val createdAt: String = now())
    class Event(val id: Long, val userId: Long, var title: String, var description: String,
                var date: String, var start: String, var end: String)
    class Upload(val id: Long, val name: String, val mime: String, val bytes: ByteArray)
    class Attachment(val id: Long, val key: String, val upload: Upload, val at: String = now())
    class Audit(val id: Long, val actorId: Long, val action: String, val note: String?, val at: String = now())
    class Claim(val id: Long, val category: String, var status: String, val applicantId: Long, val assigneeId: Long,
                val amount: Double?, val brief: String, val payload: JsonObject, val createdAt: String = now()) {
        var updatedAt = createdAt
        var processedAt: String? = null
        val attachments = CopyOnWriteArrayList<Attachment>()
        val audit = CopyOnWriteArrayList<Audit>()
    }
    class Form(val id: Long, val creatorId: Long, var title: String, var description: String, var fields: JsonArray,
               var targetType: String, var userIds: List<Long>, var groupIds: List<Long>, var allowMultiple: Boolean,
               var status: String = "draft", var updatedAt: String = now())
    class Answer(val id: Long, val formId: Long, val userId: Long, val answers: JsonObject,
                 val files: List<Attachment>, val at: String = now())

    private val ids = AtomicLong(100)
    private fun nextId() = ids.incrementAndGet()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    // ---- state ----
    val users = CopyOnWriteArrayList(listOf(
        User(1, "张三", "13800000001", "zhangsan@lab.example", groups = setOf(1)),
        User(2, "李四", "13800000002", "lisi@lab.example", groups = setOf(1)),
        User(3, "王老师", "13800000003", "wang@lab.example", studentId = "105041234567", subadmin = true, groups = setOf(2)),
    ))
    private val groups = mapOf(1L to "课题组 A", 2L to "教师")
    private val codes = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, Long>()
    private val webTokens = ConcurrentHashMap<String, Pair<Long, Long>>()
    private val notices = CopyOnWriteArrayList<Notice>()
    private val streams = ConcurrentHashMap<Long, CopyOnWriteArrayList<LinkedBlockingQueue<String>>>()
    private val endOfStream = "end"
    private val events = CopyOnWriteArrayList<Event>()
    private val uploads = ConcurrentHashMap<Long, Upload>()
    private val claims = CopyOnWriteArrayList<Claim>()
    private val forms = CopyOnWriteArrayList<Form>()
    private val answers = CopyOnWriteArrayList<Answer>()
    val submissions = CopyOnWriteArrayList<Map<String, String>>()
    private val oauthClients = mapOf("lab-wiki" to "实验室 Wiki")

    /** The version check's answer: "ok" (default), "suggest", "force" or "dev". */
    @Volatile var versionMode: String = System.getProperty("portal.version", "ok")

    private val articles = listOf(
        obj("id" to 1, "title" to "实验室安全守则(2026 版)", "summary" to "进入实验室前必读的安全要点", "category" to "制度",
            "updated_at" to "2026-12-01 09:00:00", "content" to "一、进入实验室须穿实验服。\n二、离开前关闭水电气。",
            "ai_digest" to "安全守则要点:着装、用电、离开前检查。"),
        obj("id" to 2, "title" to "组会安排说明", "summary" to "每周四下午组会", "category" to "通知",
            "updated_at" to "2026-11-20 18:30:00", "content" to "组会每周四 14:00 在 305 会议室举行。"),
    )
    private val resources = listOf(
        obj("id" to 11, "title" to "测序数据处理手册", "summary" to "PDF 手册", "res_type" to "pdf", "author" to "王老师",
            "updated_at" to "2026-11-28 10:00:00", "file_url" to "/files/manual.pdf"),
        obj("id" to 12, "title" to "离心机操作视频", "summary" to "5 分钟上手", "res_type" to "video", "author" to "李四",
            "updated_at" to "2026-10-02 16:00:00", "video_format" to "mp4"),
    )
    private val announcements = listOf(
        obj("id" to 21, "title" to "元旦假期安排", "content" to "1 月 1 日放假一天,实验室照常开放。", "updated_at" to "2026-12-10 12:00:00"),
        obj("id" to 22, "title" to "设备年检通知", "content" to "下周二起进行设备年检,请提前预约。", "updated_at" to "2026-12-05 08:00:00"),
    )
    private val applications = listOf(
        obj("id" to 31, "title" to "表单收集", "description" to "创建与填写表单", "category" to "办公", "link" to "/forms",
            "is_internal" to 1, "internal_slug" to "forms", "require_login" to 0),
        obj("id" to 32, "title" to "财务报销", "description" to "报销、申请采购与借款", "category" to "办公", "link" to "/expense",
            "is_internal" to 1, "internal_slug" to "financial_system", "require_login" to 0),
        obj("id" to 33, "title" to "仪器预约", "description" to "门户内的预约页面", "category" to "实验", "link" to "/booking"),
        obj("id" to 34, "title" to "学校官网", "description" to "外部网站", "category" to "实验", "link" to "https://www.example.edu"),
    )

    init {
        users.forEach { u -> notices += Notice(nextId(), u.id, "欢迎使用实验室门户", "您好,${u.name}", "system") }
        events += Event(nextId(), 3, "组会", "305 会议室", LocalDate.now().toString(), "14:00", "16:00")
    }

    fun start(): PortalServer {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "portal").apply { isDaemon = true } }
        http.createContext("/") { ex -> serve(ex) }
        http.start()
        log("listening on $baseUrl")
        return this
    }

    fun stop() = http.stop(0)

    /** The login code last sent to this phone number or e-mail address (a test's own call). */
    fun lastCode(target: String): String? = codes[target]

    /** A claim's status, or null when there is none with this id. */
    fun claimStatus(id: Long) = claims.firstOrNull { it.id == id }?.status

    /** Whether this user has an SSE stream open. */
    fun streaming(userId: Long) = streams[userId].orEmpty().isNotEmpty()

    /** Ends this user's open SSE streams, as a server closing an idle stream does (a test's own call). */
    fun endStreams(userId: Long) = streams[userId].orEmpty().forEach { it.offer(endOfStream) }

    /** Creates a notification for a user and pushes it on that user's open SSE streams. */
    fun notify(userId: Long, title: String, body: String, category: String = "system"): Long {
        val n = Notice(nextId(), userId, title, body, category)
        notices += n
        val frame = obj("type" to "notification", "id" to n.id, "title" to n.title, "body" to n.body,
            "category" to n.category, "created_at" to n.createdAt, "unread" to unreadOf(userId)).toString()
        streams[userId].orEmpty().forEach { it.offer(frame) }
        return n.id
    }

    // ================= dispatch =================

    private fun serve(ex: HttpExchange) {
        val raw = ex.requestURI.path
        try {
            when {
                raw.startsWith("/api/app/") -> api(Call(ex, raw.removePrefix("/api/app")))
                raw.startsWith("/uploads/") -> {
                    val up = uploads[raw.removePrefix("/uploads/").substringBefore("/").toLongOrNull()] ?: throw HttpError(404, "文件不存在")
                    ex.send(200, up.bytes, up.mime)
                }
                else -> webPage(Call(ex, raw))
            }
        } catch (e: HttpError) {
            ex.sendJson(e.code, obj("ok" to false, "error" to e.message, "message" to e.message))
        } catch (e: IOException) {
            ex.close()
        } catch (e: Exception) {
            log("error on ${ex.requestMethod} $raw: $e")
            runCatching { ex.sendJson(500, obj("ok" to false, "error" to "服务器错误")) }
        }
    }

    private fun api(c: Call) {
        val p = c.path
        val m = c.method
        fun seg(i: Int) = p.split("/").getOrNull(i)
        fun id(i: Int) = seg(i)?.toLongOrNull() ?: throw HttpError(404, "不存在")
        when {
            m == "POST" && p == "/auth/send-code" -> return c.ex.sendJson(200, sendCode(c))
            m == "POST" && p == "/auth/verify" -> return c.ex.sendJson(200, verify(c))
            m == "GET" && p == "/app/version" -> return c.ex.sendJson(200, version(c.query["version"].orEmpty()))
            m == "GET" && p == "/system/ping" -> return c.ex.sendJson(200, ok("time" to now()))
            m == "GET" && p == "/notify/stream" -> return stream(c)
        }
        val user = tokens[c.bearer]?.let { t -> users.first { it.id == t } } ?: throw HttpError(401, "未登录或登录已过期")
        val reply: JsonElement = when {
            m == "POST" && p == "/auth/logout" -> { tokens.remove(c.bearer); ok() }
            m == "GET" && p == "/me" -> ok("user" to userJson(user))
            m == "GET" && p == "/desktop/web-token" -> {
                val t = UUID.randomUUID().toString()
                webTokens[t] = user.id to System.currentTimeMillis() + 30_000
                ok("token" to t, "ttl" to 30)
            }
            m == "POST" && p == "/oauth/complete" -> oauth(c, user)
            m == "POST" && p == "/submissions" -> {
                val (fields, files) = c.multipart()
                if (fields["title"].isNullOrBlank()) throw HttpError(400, "请填写标题")
                submissions += fields + files.values.flatten().associate { "file" to it.fileName }
                ok()
            }
            // ---- home / content ----
            m == "GET" && p == "/v1/desktop/home" -> ok("short_notices" to listOf(obj("id" to 41, "content" to "本周四组会照常")),
                "announcements" to announcements, "applications" to applications, "resources" to resources, "articles" to articles)
            m == "GET" && p == "/articles" -> el(articles)
            m == "GET" && p.startsWith("/articles/") -> find(articles, id(2))
            m == "GET" && p == "/resources" -> el(resources)
            m == "GET" && p.startsWith("/resources/") -> find(resources, id(2))
            m == "GET" && p == "/announcements" -> el(announcements)
            m == "GET" && p.startsWith("/announcements/") -> find(announcements, id(2))
            // ---- notifications ----
            m == "GET" && p == "/notifications" -> notifyList(user, c.query)
            m == "GET" && p == "/notifications/unread-count" -> ok("unread" to unreadOf(user.id))
            m == "POST" && p == "/notifications/read-all" -> { mine(user).forEach { it.read = true }; ok() }
            m == "POST" && p == "/notifications/clear" -> { notices.removeAll(mine(user).toSet()); ok() }
            m == "POST" && p.matches(Regex("/notifications/\\d+/read")) -> { myNotice(user, id(2)).read = true; ok() }
            m == "DELETE" && p.matches(Regex("/notifications/\\d+")) -> { notices.remove(myNotice(user, id(2))); ok() }
            // ---- calendar ----
            p.startsWith("/v1/desktop/cal/") -> calendar(c, user)
            // ---- chat ----
            m == "POST" && p == "/v1/desktop/chat" -> return chat(c)
            m == "POST" && p == "/v1/desktop/chat/upload-image" -> {
                val part = c.multipart().second["image"]?.firstOrNull() ?: throw HttpError(400, "缺少图片")
                if (!part.mime.startsWith("image/")) throw HttpError(400, "只能上传图片")
                val up = store(part)
                obj("url" to "$baseUrl/uploads/${up.id}", "absolute_url" to "$baseUrl/uploads/${up.id}")
            }
            // ---- expense ----
            p.startsWith("/v1/expense/") -> expense(c, user)
            m == "GET" && p.startsWith("/expense/attachment/") -> return attachment(c, user, id(3))
            // ---- forms ----
            p.startsWith("/v1/desktop/forms") -> forms(c, user)
            else -> throw HttpError(404, "接口不存在: $m $p")
        }
        c.ex.sendJson(200, reply)
    }

    private fun find(list: List<JsonObject>, id: Long) =
        list.firstOrNull { it["id"]?.jsonPrimitive?.longOrNull == id } ?: throw HttpError(404, "内容不存在")

    private fun store(part: FilePart) = Upload(nextId(), part.fileName, part.mime, part.bytes).also { uploads[it.id] = it }

    // ================= auth =================

    private fun sendCode(c: Call): JsonObject {
        val b = c.json()
        val phone = b["phone"]?.jsonPrimitive?.contentOrNull
        val email = b["email"]?.jsonPrimitive?.contentOrNull
        val target = when {
            phone != null -> phone.takeIf { it.matches(Regex("1\\d{10}")) } ?: throw HttpError(400, "手机号格式不正确")
            email != null -> email.takeIf { it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) } ?: throw HttpError(400, "邮箱格式不正确")
            else -> throw HttpError(400, "请填写手机号或邮箱")
        }
        val code = (100000 + Random.nextInt(900000)).toString()
        codes[target] = code
        log("login code for $target: $code")
        return ok("message" to if (phone != null) "验证码已发送至尾号 ${phone.takeLast(4)} 的手机" else "验证码已发送至 $email")
    }

    private fun verify(c: Call): JsonObject {
        val b = c.json()
        val target = (b["phone"] ?: b["email"])?.jsonPrimitive?.contentOrNull ?: throw HttpError(400, "请填写手机号或邮箱")
        val code = b["code"]?.jsonPrimitive?.contentOrNull
        if (code == null || codes[target] != code) return obj("ok" to false, "message" to "验证码不正确")
        codes.remove(target)
        val user = users.firstOrNull { it.phone == target || it.email == target }
            ?: User(nextId(), "用户" + target.takeLast(4), if ('@' in target) "" else target, if ('@' in target) target else "")
                .also { users += it }
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return ok("token" to token, "user" to userJson(user))
    }

    private fun userJson(u: User) = obj("id" to u.id, "name" to u.name, "phone_tail" to u.phone.takeLast(4),
        "email" to u.email, "needs_email" to u.email.isEmpty(), "email_verified" to u.email.isNotEmpty())

    private fun version(client: String): JsonObject {
        val newer = versionMode == "suggest" || versionMode == "force"
        return obj("latest_version" to if (newer) "1.7.0" else client, "need_update" to (versionMode == "suggest"),
            "must_update" to (versionMode == "force"), "dev_mode" to (versionMode == "dev"),
            "download_url" to if (newer) "$baseUrl/download/hbstart-1.7.0.apk" else "",
            "notice" to if (newer) "新版本修复了若干问题" else "")
    }

    private fun oauth(c: Call, user: User): JsonObject {
        val b = c.json()
        val client = b["client_id"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val name = oauthClients[client] ?: throw HttpError(400, "未知的应用: $client")
        val redirect = b["redirect_uri"]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (redirect.isEmpty()) throw HttpError(400, "缺少 redirect_uri")
        val code = UUID.randomUUID().toString().take(8)
        val state = b["state"]?.jsonPrimitive?.contentOrNull.orEmpty()
        log("oauth code for ${user.name} at $client: $code")
        return ok("code" to code, "client_name" to name,
            "callback" to redirect + (if ('?' in redirect) "&" else "?") + "code=$code&state=$state")
    }

    // ================= notifications =================

    private fun mine(user: User) = notices.filter { it.userId == user.id }
    private fun myNotice(user: User, id: Long) = mine(user).firstOrNull { it.id == id } ?: throw HttpError(404, "通知不存在")
    private fun unreadOf(userId: Long) = notices.count { it.userId == userId && !it.read }

    private fun notifyList(user: User, q: Map<String, String>): JsonObject {
        val limit = q["limit"]?.toIntOrNull() ?: 30
        val before = q["before"]?.toLongOrNull()
        val all = mine(user).sortedByDescending { it.id }.filter { before == null || it.id < before }
        return ok("items" to all.take(limit).map {
            obj("id" to it.id, "title" to it.title, "body" to it.body, "category" to it.category,
                "is_read" to it.read, "created_at" to it.createdAt)
        }, "has_more" to (all.size > limit), "unread" to unreadOf(user.id))
    }

    /** SSE: hello with the unread count, then every new notification; a comment line keeps it alive. */
    private fun stream(c: Call) {
        val userId = tokens[c.query["token"]] ?: throw HttpError(401, "未登录或登录已过期")
        val queue = LinkedBlockingQueue<String>()
        streams.getOrPut(userId) { CopyOnWriteArrayList() } += queue
        c.ex.responseHeaders.set("Content-Type", "text/event-stream")
        c.ex.sendResponseHeaders(200, 0)
        try {
            c.ex.responseBody.use { out ->
                queue.offer(obj("type" to "hello", "unread" to unreadOf(userId)).toString())
                while (tokens.containsValue(userId)) {
                    val frame = queue.poll(5, TimeUnit.SECONDS)
                    if (frame == endOfStream) break
                    out.write((if (frame == null) ":\n\n" else "data: $frame\n\n").encodeToByteArray())
                    out.flush()
                }
            }
        } catch (_: IOException) {
        } finally {
            streams[userId]?.remove(queue)
        }
    }

    // ================= calendar =================

    private fun calendar(c: Call, user: User): JsonElement {
        val p = c.path.removePrefix("/v1/desktop/cal")
        val m = c.method
        fun eventJson(e: Event, occ: String = e.date) = obj("id" to e.id, "title" to e.title, "description" to e.description,
            "start_date" to e.date, "occ_date" to occ, "start_time" to e.start, "end_time" to e.end, "user_id" to e.userId,
            "user_name" to if (e.userId == user.id) "" else users.first { it.id == e.userId }.name)
        fun mineOr404(id: Long) = events.firstOrNull { it.id == id && it.userId == user.id } ?: throw HttpError(404, "日程不存在")
        fun body(e: Event?): Event {
            val b = c.json()
            val title = b["title"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
            if (title.isEmpty()) throw HttpError(400, "请填写标题")
            val date = b["start_date"]?.jsonPrimitive?.contentOrNull ?: e?.date ?: throw HttpError(400, "缺少日期")
            runCatching { LocalDate.parse(date) }.getOrElse { throw HttpError(400, "日期格式应为 yyyy-MM-dd") }
            val start = b["start_time"]?.jsonPrimitive?.contentOrNull.orEmpty()
            val end = b["end_time"]?.jsonPrimitive?.contentOrNull.orEmpty()
            for (t in listOf(start, end)) if (t.isNotEmpty() && !t.matches(Regex("([01]\\d|2[0-3]):[0-5]\\d"))) throw HttpError(400, "时间格式应为 HH:MM")
            if (start.isNotEmpty() && end.isNotEmpty() && end < start) throw HttpError(400, "结束时间早于开始时间")
            val desc = b["description"]?.jsonPrimitive?.contentOrNull.orEmpty()
            return e?.apply { this.title = title; description = desc; this.date = date; this.start = start; this.end = end }
                ?: Event(nextId(), user.id, title, desc, date, start, end).also { events += it }
        }
        return when {
            m == "GET" && p == "/events" -> {
                val from = LocalDate.parse(c.query["start"] ?: throw HttpError(400, "缺少 start"))
                val to = LocalDate.parse(c.query["end"] ?: throw HttpError(400, "缺少 end"))
                val who = setOf(user.id) + c.query["users"].orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }
                val holidays = (from.year..to.year).flatMap { y ->
                    listOf("01-01" to "元旦", "05-01" to "劳动节", "10-01" to "国庆节").map { (d, n) -> LocalDate.parse("$y-$d") to n }
                }.filter { !it.first.isBefore(from) && !it.first.isAfter(to) }
                obj("events" to events.filter { it.userId in who && LocalDate.parse(it.date).let { d -> !d.isBefore(from) && !d.isAfter(to) } }
                    .map { eventJson(it) },
                    "holidays" to holidays.map { obj("date" to it.first.toString(), "name" to it.second) })
            }
            m == "POST" && p == "/events" -> ok("event" to eventJson(body(null)))
            m == "PUT" && p.startsWith("/events/") -> ok("event" to eventJson(body(mineOr404(p.substringAfterLast("/").toLong()))))
            m == "DELETE" && p.startsWith("/events/") -> { events.remove(mineOr404(p.substringAfterLast("/").toLong())); ok() }
            m == "GET" && p == "/options/users" -> el(users.filter { it.id != user.id }.map { obj("id" to it.id, "name" to it.name) })
            m == "GET" && p == "/options/groups" -> el(groups.map { (id, name) ->
                val members = users.filter { id in it.groups }
                obj("id" to id, "name" to name, "is_owner" to false, "member_ids" to members.map { it.id },
                    "member_names" to members.map { it.name }, "member_count" to members.size)
            })
            else -> throw HttpError(404, "接口不存在")
        }
    }

    // ================= chat =================

    /** Streams a reply computed from the last question: what was asked, its length and the images. */
    private fun chat(c: Call) {
        val messages = runCatching { c.json()["messages"]!!.jsonArray }.getOrElse { throw HttpError(400, "缺少 messages") }
        val last = messages.lastOrNull { it.jsonObject["role"]?.jsonPrimitive?.content == "user" }?.jsonObject
            ?: throw HttpError(400, "没有问题")
        val question = last["content"]?.jsonPrimitive?.content.orEmpty()
        val images = runCatching { last["images"]!!.jsonArray.size }.getOrDefault(0)
        val reply = buildString {
            append("**你的问题**:「$question」,共 ${question.length} 个字")
            if (images > 0) append(",附带 $images 张图片")
            append("。\n\n这是第 ${messages.count { it.jsonObject["role"]?.jsonPrimitive?.content == "user" }} 轮提问。")
        }
        c.ex.responseHeaders.set("Content-Type", "text/event-stream")
        c.ex.sendResponseHeaders(200, 0)
        c.ex.responseBody.use { out ->
            reply.chunked(6).forEach { piece ->
                out.write("data: ${obj("delta" to piece)}\n\n".encodeToByteArray())
                out.flush()
                Thread.sleep(5)
            }
            out.write("data: [DONE]\n\n".encodeToByteArray())
        }
    }

    // ================= web pages =================

    /** The portal's pages, opened with a web token from /desktop/web-token. */
    private fun webPage(c: Call) {
        val (userId, expiry) = webTokens[c.query["token"]] ?: throw HttpError(401, "请先登录")
        if (System.currentTimeMillis() > expiry) throw HttpError(401, "链接已过期")
        val user = users.first { it.id == userId }
        val title = when {
            c.path.startsWith("/resource/") -> find(resources, c.path.removePrefix("/resource/").toLongOrNull() ?: 0)["title"]!!.jsonPrimitive.content
            c.path == "/booking" -> "仪器预约"
            else -> "实验室门户"
        }
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body><h1>$title</h1><p>${user.name},欢迎访问。</p></body></html>"
        c.ex.send(200, html.encodeToByteArray(), "text/html; charset=utf-8")
    }

    // ================= expense =================

    private val categoryLabels = mapOf("daily" to "日常报销", "travel" to "差旅报销", "public" to "公费报销",
        "pay_for_me" to "申请采购", "loan" to "项目借款")
    private val statusLabels = mapOf("submitted" to "已提交", "processing" to "处理中", "school_submitted" to "已提交学校",
        "paid" to "已采购", "material_uploaded" to "材料已提交", "loan_submitted" to "借款已提交", "loan_applied" to "等待放款",
        "loan_material_uploaded" to "冲账材料已提交", "completed" to "已完成", "rejected" to "已退回")
    private class Step(val action: String, val label: String, val to: String, val note: Boolean = false, val confirm: Boolean = false)
    private val reject = Step("reject", "退回", "rejected", note = true)

    /** The processor's next steps for a claim in its current status. */
    private fun steps(c: Claim): List<Step> = when (c.category to c.status) {
        "pay_for_me" to "submitted", "daily" to "submitted", "travel" to "submitted", "public" to "submitted" ->
            listOf(Step("start_processing", "开始处理", "processing"), reject)
        "pay_for_me" to "processing" -> listOf(Step("mark_paid", "已打款/已采购", "paid", confirm = true), reject)
        "pay_for_me" to "material_uploaded", "loan" to "loan_material_uploaded", "daily" to "school_submitted",
        "travel" to "school_submitted", "public" to "school_submitted" -> listOf(Step("complete", "已完成", "completed", confirm = true))
        "loan" to "loan_submitted" -> listOf(Step("loan_applied", "已提交学校,等待放款", "loan_applied", confirm = true), reject)
        else -> if (c.status == "processing") listOf(Step("school_submitted", "已提交学校", "school_submitted", confirm = true), reject) else emptyList()
    }

    private fun canProcess(c: Claim, u: User) = u.id == c.assigneeId || u.subadmin

    private fun claimJson(c: Claim, viewer: User): JsonObject {
        val applicant = users.first { it.id == c.applicantId }
        return obj("id" to c.id, "claim_no" to "BX%06d".format(c.id), "category" to c.category, "status" to c.status,
            "applicant_id" to applicant.id, "applicant_name" to applicant.name, "applicant_phone" to applicant.phone,
            "student_id" to applicant.studentId.ifEmpty { null }, "assignee_id" to c.assigneeId,
            "assignee_name" to users.firstOrNull { it.id == c.assigneeId }?.name, "amount_claimed" to c.amount,
            "created_at" to c.createdAt, "updated_at" to c.updatedAt, "processed_at" to c.processedAt,
            "category_label" to categoryLabels[c.category], "status_label" to (statusLabels[c.status] ?: c.status),
            "brief" to c.brief, "title" to c.brief, "payload" to c.payload,
            "attachments" to c.attachments.map { a -> obj("id" to a.id, "claim_id" to c.id, "field_key" to a.key,
                "original_name" to a.upload.name, "stored_name" to "${a.upload.id}", "size_bytes" to a.upload.bytes.size, "uploaded_at" to a.at) },
            "audit" to c.audit.map { a -> obj("id" to a.id, "claim_id" to c.id, "actor_id" to a.actorId,
                "actor_name" to users.first { it.id == a.actorId }.name, "action" to a.action, "note" to a.note, "created_at" to a.at) },
            "can_process" to canProcess(c, viewer), "is_applicant" to (viewer.id == c.applicantId),
            "available_actions" to if (canProcess(c, viewer)) steps(c).map {
                obj("action" to it.action, "label" to it.label, "requires_note" to it.note, "confirm" to it.confirm)
            } else emptyList<Any>())
    }

    /** The form of each category: fields, item lists and files the submit page shows. */
    fun schema(category: String): JsonObject {
        fun f(key: String, label: String, type: String = "text", required: Boolean = true, vararg options: Pair<String, String>) =
            obj("key" to key, "label" to label, "type" to type, "required" to required,
                "options" to options.map { obj("value" to it.first, "label" to it.second) })
        val brief = f("brief", "事由")
        val amount = f("amount", "金额(元)", "number")
        val assignee = f("assignee_id", "处理人", "assignee")
        val fields = when (category) {
            "daily" -> listOf(brief, amount, assignee, f("items", "物项", "items", false), f("invoice", "发票", "file"))
            "travel" -> listOf(brief, amount, assignee, f("go_type", "去返程方式", "select", true, "self_drive" to "自驾", "public" to "公共交通"),
                f("go.round_trip_proof", "去返程证明文件", "file"), f("invoice", "发票", "file", false))
            "public" -> listOf(brief, amount, assignee, f("note", "说明", "textarea", false), f("extra", "补充材料", "file", false))
            "pay_for_me" -> listOf(brief, assignee, f("platform", "购物平台", "select", true, "taobao" to "淘宝", "jd" to "京东", "1688" to "阿里巴巴1688"),
                f("payment_method", "支付方式", "select", true, "wechat" to "微信支付", "alipay" to "支付宝"),
                f("valid_duration", "有效时间", "select", false, "30min" to "30分钟", "1hour" to "1小时", "24hour" to "24小时"),
                f("pay_link", "申请采购链接"), f("items", "物项", "items", true), f("pay_qr_screenshot", "申请采购二维码截图", "file", false))
            "loan" -> listOf(brief, amount, assignee, f("receiver_student_id", "接收借款同学学号", "student_id"))
            else -> throw HttpError(404, "未知的报销类型")
        }
        return obj("category" to category, "label" to categoryLabels[category], "fields" to fields)
    }

    private fun expense(c: Call, user: User): JsonElement {
        val p = c.path.removePrefix("/v1/expense")
        val m = c.method
        fun claim(id: Long) = claims.firstOrNull { it.id == id && (it.applicantId == user.id || canProcess(it, user)) }
            ?: throw HttpError(404, "单据不存在")
        return when {
            m == "GET" && p == "/profile" -> obj("id" to user.id, "name" to user.name, "phone" to user.phone,
                "student_id" to user.studentId, "is_super_admin" to false, "is_subadmin" to user.subadmin)
            m == "PUT" && p == "/profile/student-id" -> {
                val sid = c.json()["student_id"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                if (!sid.matches(Regex("\\d{12,13}"))) throw HttpError(400, "编号应为 12 或 13 位数字")
                user.studentId = sid
                ok("id" to user.id)
            }
            m == "GET" && p == "/claims" -> {
                val scope = c.query["scope"] ?: "mine"
                if (scope == "all" && !user.subadmin) throw HttpError(403, "无权查看全部单据")
                val list = claims.filter { scope == "all" || it.applicantId == user.id }.sortedByDescending { it.id }
                obj("items" to list.take(c.query["limit"]?.toIntOrNull() ?: 50).map { claimJson(it, user) },
                    "is_super_admin" to false, "is_subadmin" to user.subadmin)
            }
            m == "GET" && p.matches(Regex("/claims/\\d+")) -> claimJson(claim(p.substringAfterLast("/").toLong()), user)
            m == "GET" && p.startsWith("/schemas/") -> schema(p.removePrefix("/schemas/"))
            m == "GET" && p == "/assignees" -> obj("items" to users.filter { it.subadmin }.map { obj("id" to it.id, "name" to it.name, "phone" to it.phone) })
            m == "POST" && p == "/claims" -> createClaim(c, user)
            m == "POST" && p.matches(Regex("/claims/\\d+/supplement")) -> supplement(c, user, claim(p.split("/")[2].toLong()))
            m == "POST" && p.matches(Regex("/claims/\\d+/process")) -> process(c, user, claim(p.split("/")[2].toLong()))
            else -> throw HttpError(404, "接口不存在")
        }
    }

    private fun createClaim(c: Call, user: User): JsonObject {
        val (fields, files) = c.multipart()
        val category = fields["category"] ?: throw HttpError(400, "缺少报销类型")
        val schema = schema(category)["fields"]!!.jsonArray.map { it.jsonObject }
        for (f in schema) {
            val key = f["key"]!!.jsonPrimitive.content
            if (f["required"]?.jsonPrimitive?.booleanOrNull != true) continue
            val missing = when (f["type"]!!.jsonPrimitive.content) {
                "file" -> files[key].isNullOrEmpty()
                "items" -> runCatching { Json.parseToJsonElement(fields[key]!!).jsonArray.isEmpty() }.getOrDefault(true)
                else -> fields[key].isNullOrBlank()
            }
            if (missing) throw HttpError(400, "「${f["label"]!!.jsonPrimitive.content}」为必填项")
        }
        val assignee = users.firstOrNull { it.id == fields["assignee_id"]?.toLongOrNull() && it.subadmin } ?: throw HttpError(400, "处理人不存在")
        val amount = fields["amount"]?.let { it.toDoubleOrNull() ?: throw HttpError(400, "金额格式不正确") }
        val payload = JsonObject(fields.filterKeys { it != "category" }.mapValues { (k, v) ->
            if (k == "items") Json.parseToJsonElement(v) else JsonPrimitive(v)
        })
        val claim = Claim(nextId(), category, if (category == "loan") "loan_submitted" else "submitted", user.id,
            assignee.id, amount, fields["brief"].orEmpty(), payload)
        files.values.flatten().forEach { claim.attachments += Attachment(nextId(), it.name, store(it)) }
        claim.audit += Audit(nextId(), user.id, "submit", null)
        claims += claim
        notify(assignee.id, "新的报销单待处理", "${user.name} 提交了「${claim.brief}」", "expense")
        return ok("id" to claim.id)
    }

    private fun supplement(c: Call, user: User, claim: Claim): JsonObject {
        if (claim.applicantId != user.id) throw HttpError(403, "只有提交人可以补充材料")
        val (fields, files) = c.multipart()
        val (needed, next) = when (claim.category to claim.status) {
            "pay_for_me" to "paid" -> listOf("invoice", "order_page") to "material_uploaded"
            "loan" to "loan_applied" -> listOf("reimburse_archive") to "loan_material_uploaded"
            else -> throw HttpError(400, "当前状态不能补充材料")
        }
        needed.firstOrNull { files[it].isNullOrEmpty() }?.let { throw HttpError(400, "缺少材料: $it") }
        files.values.flatten().forEach { claim.attachments += Attachment(nextId(), it.name, store(it)) }
        claim.status = next
        claim.updatedAt = now()
        claim.audit += Audit(nextId(), user.id, "supplement", fields["student_note"]?.ifBlank { null })
        notify(claim.assigneeId, "报销单材料已补充", "「${claim.brief}」的补充材料已提交", "expense")
        return ok("id" to claim.id)
    }

    private fun process(c: Call, user: User, claim: Claim): JsonObject {
        if (!canProcess(claim, user)) throw HttpError(403, "无权处理该单据")
        val b = c.json()
        val action = b["action"]?.jsonPrimitive?.contentOrNull
        val note = b["note"]?.jsonPrimitive?.contentOrNull?.trim()?.ifEmpty { null }
        val step = steps(claim).firstOrNull { it.action == action } ?: throw HttpError(400, "当前状态不能执行该操作")
        if (step.note && note == null) throw HttpError(400, "请填写意见")
        claim.status = step.to
        claim.updatedAt = now()
        claim.processedAt = claim.updatedAt
        claim.audit += Audit(nextId(), user.id, step.action, note)
        notify(claim.applicantId, "报销单状态更新", "「${claim.brief}」:${statusLabels[claim.status]}", "expense")
        return ok("id" to claim.id)
    }

    /** An attachment's bytes; with thumb=1 an image is scaled down to at most 320 px. */
    private fun attachment(c: Call, user: User, id: Long) {
        val claim = claims.firstOrNull { cl -> cl.attachments.any { it.id == id } } ?: throw HttpError(404, "附件不存在")
        if (claim.applicantId != user.id && !canProcess(claim, user)) throw HttpError(403, "无权查看")
        val up = claim.attachments.first { it.id == id }.upload
        val image = if (c.query["thumb"] == "1") runCatching { ImageIO.read(up.bytes.inputStream()) }.getOrNull() else null
        if (image == null) return c.ex.send(200, up.bytes, up.mime)
        val scale = minOf(1.0, 320.0 / maxOf(image.width, image.height))
        val w = maxOf(1, (image.width * scale).toInt())
        val h = maxOf(1, (image.height * scale).toInt())
        val thumb = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        thumb.createGraphics().apply { drawImage(image, 0, 0, w, h, null); dispose() }
        val out = ByteArrayOutputStream().also { ImageIO.write(thumb, "png", it) }
        c.ex.send(200, out.toByteArray(), "image/png")
    }

    // ================= forms =================

    private fun targets(f: Form): List<User> = when (f.targetType) {
        "all" -> users.toList()
        "groups" -> users.filter { u -> u.groups.any { it in f.groupIds } }
        else -> users.filter { it.id in f.userIds }
    }

    private fun formJson(f: Form, viewer: User): JsonObject {
        val targeted = targets(f)
        val resp = answers.filter { it.formId == f.id }
        return obj("id" to f.id, "title" to f.title, "description" to f.description, "target_type" to f.targetType,
            "target_user_ids" to f.userIds.joinToString(","), "target_group_ids" to f.groupIds.joinToString(","),
            "allow_multiple" to if (f.allowMultiple) 1 else 0, "status" to f.status,
            "status_label" to mapOf("draft" to "草稿", "open" to "收集中", "closed" to "已结束")[f.status],
            "creator_id" to f.creatorId, "creator_name" to users.first { it.id == f.creatorId }.name, "updated_at" to f.updatedAt,
            "fields" to f.fields, "can_manage" to (f.creatorId == viewer.id), "can_fill" to (f.status == "open" && viewer in targeted),
            "resp_count" to resp.size, "target_total" to targeted.size, "filled" to resp.any { it.userId == viewer.id })
    }

    private fun forms(c: Call, user: User): JsonElement {
        val p = c.path.removePrefix("/v1/desktop/forms")
        val m = c.method
        fun form(id: Long) = forms.firstOrNull { it.id == id } ?: throw HttpError(404, "表单不存在")
        fun managed(id: Long) = form(id).also { if (it.creatorId != user.id) throw HttpError(403, "只有创建者可以操作") }
        val sub = Regex("/(\\d+)(/[a-z]+)?").matchEntire(p)
        val fid = sub?.groupValues?.get(1)?.toLong() ?: 0
        return when {
            m == "GET" && p == "" -> obj("to_fill" to forms.filter { it.status == "open" && user in targets(it) }.map { formJson(it, user) },
                "created" to forms.filter { it.creatorId == user.id }.map { formJson(it, user) }, "is_super_admin" to false)
            m == "GET" && p == "/targets" -> obj("users" to users.map { obj("id" to it.id, "name" to it.name) },
                "groups" to groups.map { obj("id" to it.key, "name" to it.value) })
            m == "POST" && p == "" -> saveForm(c, user, null)
            m == "PUT" && sub != null && sub.groupValues[2] == "" -> saveForm(c, user, managed(fid))
            m == "GET" && sub != null && sub.groupValues[2] == "" -> formJson(form(fid), user)
            m == "DELETE" && sub != null && sub.groupValues[2] == "" -> { forms.remove(managed(fid)); answers.removeAll { it.formId == fid }; ok("id" to fid) }
            m == "POST" && sub?.groupValues?.get(2) == "/publish" -> {
                val f = managed(fid)
                if (f.status != "draft") throw HttpError(400, "只有草稿可以发布")
                f.status = "open"; f.updatedAt = now()
                targets(f).filter { it.id != user.id }.forEach { notify(it.id, "新表单待填写", f.title, "form") }
                ok("id" to fid)
            }
            m == "POST" && sub?.groupValues?.get(2) == "/close" -> {
                val f = managed(fid)
                if (f.status != "open") throw HttpError(400, "表单未在收集中")
                f.status = "closed"; f.updatedAt = now(); ok("id" to fid)
            }
            m == "GET" && sub?.groupValues?.get(2) == "/progress" -> {
                val f = managed(fid)
                val filled = answers.filter { it.formId == fid }.map { it.userId }.toSet()
                val targeted = targets(f)
                obj("resp_count" to answers.count { it.formId == fid }, "target_total" to targeted.size,
                    "filled_names" to targeted.filter { it.id in filled }.map { it.name },
                    "missing_names" to targeted.filter { it.id !in filled }.map { it.name })
            }
            m == "GET" && sub?.groupValues?.get(2) == "/responses" -> {
                val f = managed(fid)
                obj("fields" to f.fields, "responses" to answers.filter { it.formId == fid }.map { a ->
                    obj("id" to a.id, "user_name" to users.first { it.id == a.userId }.name, "answers" to a.answers,
                        "submitted_at" to a.at, "attachments" to a.files.map {
                            obj("id" to it.id, "field_key" to it.key, "original_name" to it.upload.name, "file_size" to it.upload.bytes.size)
                        })
                })
            }
            m == "PUT" && sub?.groupValues?.get(2) == "/submit" -> submitForm(c, user, form(fid))
            else -> throw HttpError(404, "接口不存在")
        }
    }

    private fun saveForm(c: Call, user: User, existing: Form?): JsonObject {
        val b = c.json()
        val title = b["title"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (title.isEmpty()) throw HttpError(400, "请填写标题")
        val fields = runCatching { b["fields"]!!.jsonArray }.getOrElse { throw HttpError(400, "字段格式不正确") }
        if (fields.isEmpty()) throw HttpError(400, "请至少加一个字段")
        val t = runCatching { b["targets"]!!.jsonObject }.getOrElse { throw HttpError(400, "缺少填写人") }
        fun idList(key: String) = runCatching { t[key]?.jsonArray?.map { it.jsonPrimitive.content.toLong() }.orEmpty() }
            .getOrElse { throw HttpError(400, "$key 应为数字数组") }
        val type = t["type"]?.jsonPrimitive?.contentOrNull ?: "all"
        if (type !in setOf("all", "users", "groups")) throw HttpError(400, "填写人类型不正确")
        val multiple = runCatching { b["settings"]!!.jsonObject["allow_multiple"]!!.jsonPrimitive.booleanOrNull }.getOrNull() ?: false
        val desc = b["description"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val form = existing?.apply {
            this.title = title; description = desc; this.fields = fields; targetType = type
            userIds = idList("user_ids"); groupIds = idList("group_ids"); allowMultiple = multiple; updatedAt = now()
        } ?: Form(nextId(), user.id, title, desc, fields, type, idList("user_ids"), idList("group_ids"), multiple).also { forms += it }
        return ok("id" to form.id)
    }

    private fun submitForm(c: Call, user: User, f: Form): JsonObject {
        if (f.status != "open") throw HttpError(400, "表单未在收集中")
        if (user !in targets(f)) throw HttpError(403, "您不在填写范围内")
        if (!f.allowMultiple && answers.any { it.formId == f.id && it.userId == user.id }) throw HttpError(400, "您已提交过")
        val (fields, files) = c.multipart()
        val given = runCatching { Json.parseToJsonElement(fields["answers"]!!).jsonObject }.getOrElse { throw HttpError(400, "answers 格式不正确") }
        for (field in f.fields.map { it.jsonObject }) {
            val key = field["key"]?.jsonPrimitive?.content ?: continue
            if (field["required"]?.jsonPrimitive?.booleanOrNull != true) continue
            val empty = if (field["type"]?.jsonPrimitive?.content == "file") files[key].isNullOrEmpty()
                else given[key].let { it == null || (it is JsonPrimitive && it.content.isBlank()) || (it is JsonArray && it.isEmpty()) }
            if (empty) throw HttpError(400, "「${field["label"]?.jsonPrimitive?.content}」为必填项")
        }
        answers += Answer(nextId(), f.id, user.id, given, files.values.flatten().map { Attachment(nextId(), it.name, store(it)) })
        return ok("id" to f.id)
    }
}
