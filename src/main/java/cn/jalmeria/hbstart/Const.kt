package cn.jalmeria.hbstart

import java.net.URLEncoder

/** 实验室门户的服务地址；系统属性 hbstart.base_url 可把它指向别处（如本机的替身服务器）。 */
object Const {
    val BASE_URL: String get() = System.getProperty("hbstart.base_url") ?: "https://lab-portal.example"
    val API get() = "$BASE_URL/api/app"
    /** 拼接带 token 的 SSE 完整地址。 */
    fun sseUrl(token: String) =
        "$API$SSE_PATH?token=${URLEncoder.encode(token, "UTF-8")}"
    /**
     * The stream's path under API; sseUrl builds on it.
     */
    const val SSE_PATH = "/notify/stream"
}
