package cn.jalmeria.hbstart.ui.chat

/**
 * Holds one chat message; images defaults to empty for text-only messages.
 */
data class ChatMsg(
    val role: String,
    val content: String,
    val images: List<String> = emptyList()
)
