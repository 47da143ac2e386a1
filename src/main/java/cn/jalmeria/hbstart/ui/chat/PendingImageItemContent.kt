/*
 * Draws one entry of a pending-image strip: a 64dp cropped thumbnail, a dimming overlay while the
 * image uploads or after it fails, and a remove button in the top-right corner. An instance holds
 * the image list and a removal callback, and invoke draws items[index]. Tapping the button hands
 * that image to onRemove, so any change to the list is left to the callback's owner.
 */
package cn.jalmeria.hbstart.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import cn.jalmeria.hbstart.ui.motion.motionClickable
import cn.jalmeria.hbstart.ui.theme.ink
import cn.jalmeria.hbstart.ui.theme.surfaceCard

import coil.compose.AsyncImage

import kotlin.jvm.internal.Lambda

/**
 * Both the list and the callback are fixed when the instance is built.
 */
class PendingImageItemContent(
    private val items: List<PendingImage>,
    private val onRemove: (PendingImage) -> Unit,
): Lambda<Unit>(4) {
    /** 单个待发送图片：缩略图、上传中/失败遮罩，以及右上角的移除按钮。 */
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this lookup throws before anything is drawn.
        val img = items[index]
        // Fixed 64dp frame; the thumbnail and overlay fill it, and the remove button aligns to its
        // top-right corner.
        Box(Modifier.size(64.dp)) {
            // Coil loads the URI and crops it to fill the square; the card-colored background sits
            // behind it.
            AsyncImage(
                model = img.uri,
                contentDescription = "待发送图片",
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(13.dp))
                    .background(surfaceCard),
                contentScale = ContentScale.Crop,
            )
            // Uploading takes precedence over an error: with both set, the spinner shows on the
            // darker 0.55 overlay.
            if (img.uploading || img.error != null) {
                // Alpha is 0.38 when error is null and 0.55 otherwise, with the same 13dp corners
                // as the thumbnail.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Color.Black
                                .copy(alpha = if (img.error == null) 0.38f else 0.55f),
                            RoundedCornerShape(13.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (img.uploading) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // Reached only when uploading is false and error is non-null.
                        Icon(
                            Icons.Outlined.ErrorOutline,
                            contentDescription = "上传失败",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White,
                        )
                    }
                }
            }
            // The 36dp touch area is larger than the 22dp badge drawn inside it.
            Box(
                Modifier
                    .size(36.dp)
                    .align(Alignment.TopEnd)
                    .motionClickable(onClick = { onRemove(img) }),
                contentAlignment = Alignment.TopEnd,
            ) {
                // Drawn after the overlay, so it stays on top of it.
                Surface(
                    modifier = Modifier
                        .size(22.dp),
                    shape = CircleShape,
                    color = ink.copy(alpha = 0.88f),
                ) {
                    // 5dp padding on each side leaves a 12dp icon inside the 22dp circle.
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = "移除图片",
                        modifier = Modifier.padding(5.dp),
                        tint = surfaceCard,
                    )
                }
            }
        }
    }
}
