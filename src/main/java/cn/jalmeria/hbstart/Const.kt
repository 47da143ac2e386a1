package cn.jalmeria.hbstart

import java.net.URLEncoder

/** 实验室门户的固定服务地址。 */
object Const {
    const val BASE_URL = "https://lab-portal.example"
    const val API = "$BASE_URL/api/app"
    /** 拼接带 token 的 SSE 完整地址。 */
    fun sseUrl(token: String) =
        "$API/notify/stream?token=${URLEncoder.encode(token, "UTF-8")}"
    /**
     * Must match the path built in sseUrl; change both together.
     */
    const val SSE_PATH = "/notify/stream"
}
