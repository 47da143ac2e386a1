/*
 * Holds a user's token and cached details; an empty token counts as logged out.
 */
package cn.jalmeria.hbstart.data

data class Session(
    val token: String,
    val userId: Long,
    val userName: String,
    val phoneTail: String,
    val email: String,
) {
    val isLoggedIn: Boolean
        get() = token.isNotEmpty()
}
