package cn.jalmeria.hbstart.ui.chat

import android.net.Uri

/**
 * A locally-picked image. It counts as [uploading] while neither [displayUrl]
 * nor [error] is set.
 */
data class PendingImage(
    val uri: Uri,
    val displayUrl: String? = null,
    val error: String? = null,
) {
    /**
     * An error ends uploading even while displayUrl stays null.
     */
    val uploading get() = displayUrl == null && error == null
}
