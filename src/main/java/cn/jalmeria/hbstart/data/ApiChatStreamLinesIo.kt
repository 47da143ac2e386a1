/*
 * Leaves the whole streaming call to ApiClient.sseLinesWith and adds no parsing or error handling
 * of its own.
 */
package cn.jalmeria.hbstart.data

/**
 * 流式聊天：POST `/chat`，body 为 `{"messages": messagesJson}`，逐行读取响应并回调。
 */
suspend fun apiChatStreamLinesIo(
    messagesJson: String,
    token: String,
    onLine: (String) -> Unit,
) {
    ApiClient.sseLinesWith("/chat", messagesJson, token, onLine)
}
